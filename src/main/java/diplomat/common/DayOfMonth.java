package diplomat.common;

/** The day of the month on which a monthly schedule runs; ZERO means none was chosen. */
public enum DayOfMonth {
    ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN,
    ELEVEN, TWELVE, THIRTEEN, FOURTEEN, FIFTEEN, SIXTEEN, SEVENTEEN, EIGHTEEN, NINETEEN, TWENTY,
    TWENTY_ONE, TWENTY_TWO, TWENTY_THREE, TWENTY_FOUR, TWENTY_FIVE, TWENTY_SIX, TWENTY_SEVEN,
    TWENTY_EIGHT, TWENTY_NINE, THIRTY, THIRTY_ONE;

    /** The day number, 0 for ZERO up to 31. */
    public int getDay() {
        return ordinal();
    }
}
