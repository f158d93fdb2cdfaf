/*
 * Maps each currency constant to its code string, read through getValue; EURO is the only
 * constant.
 */
package fm.mystage.note_recognition.billing;

/**
 * currency enum
 */
public enum Currency {

    EURO (Currency.CURRENCY_EURO);

    private static final String CURRENCY_EURO = "EUR";

    String value = "";

    Currency(String value) {

        this.value = value;
    }

    public String getValue() {

        return this.value;
    }
}
