package diplomat.common;

public class DateTokenizer implements java.io.Serializable {
}
