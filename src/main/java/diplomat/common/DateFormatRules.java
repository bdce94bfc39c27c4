package diplomat.common;

public final class DateFormatRules {
}
