package diplomat.common;

public interface AgentOptions {
}
