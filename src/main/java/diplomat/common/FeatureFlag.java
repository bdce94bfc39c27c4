package diplomat.common;

public enum FeatureFlag {
}
