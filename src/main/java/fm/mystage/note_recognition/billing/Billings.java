package fm.mystage.note_recognition.billing;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the store's billing service, which is not rebuilt here: nothing in the app talks
 * to a store. It answers unpaid: no item has a price, none is owned and none is checked. Only a
 * test's own call to {@link #answer} changes that.
 */
public class Billings {

    public enum Sku {
        adFree,
        longRecords,
        save,
        premium
    }

    /**
     * All three sets start empty, so every query answers false until answer adds that item.
     */
    private static final Set<Sku> priced = EnumSet.noneOf(Sku.class);
    private static final Set<Sku> owned = EnumSet.noneOf(Sku.class);
    private static final Set<Sku> checked = EnumSet.noneOf(Sku.class);

    public static boolean hasPrice(Sku sku) {
        return priced.contains(sku);
    }

    public static boolean hasSku(Sku sku) {
        return owned.contains(sku);
    }

    public static boolean isChecked(Sku sku) {
        return checked.contains(sku);
    }

    /**
     * For tests only: sets what the store would answer for one item.
     */
    public static void answer(Sku sku, boolean hasPrice, boolean isOwned, boolean isChecked) {
        set(priced, sku, hasPrice);
        set(owned, sku, isOwned);
        set(checked, sku, isChecked);
    }

    private static void set(Set<Sku> skus, Sku sku, boolean contained) {
        // Adding or removing twice changes nothing, so each answer simply replaces the last one
        // for that item.
        if (contained) {
            skus.add(sku);
        } else {
            skus.remove(sku);
        }
    }
}
