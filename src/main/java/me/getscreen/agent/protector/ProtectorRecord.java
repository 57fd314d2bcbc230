/*
 * Keeps the lookup flags for one name, records whether any flag changed, and decides whether that
 * name is allowed. The google flag setter marks the record fetched and updated on its first call
 * even when the value is unchanged, while the server setter marks it updated only on a real
 * change. Equality and hashing ignore the letter case of the name, so records that differ only in
 * case match in sets and maps.
 */
package me.getscreen.agent.protector;

import java.util.Locale;
import java.util.Objects;

public class ProtectorRecord {

    /**
     * Must be non-null, because equals and hashCode call methods on it.
     */
    public String name;

    public boolean googleFetched = false;
    public boolean googleFinancial = false;
    public boolean serverFinancial = false;
    public boolean allowed = false;

    private boolean updated = false;
    private boolean added = false;

    public ProtectorRecord(String name) {
        this.name = name;
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * True when no flag has been set by either setter, for example on a freshly built record.
     */
    public boolean isForCleanup() {
        return !googleFetched && !googleFinancial && !serverFinancial;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean state) {
        added = state;
    }

    public void setGoogleFinancial(boolean googleFinancial) {
        // On the first call googleFetched is still false, so the value is stored and updated is
        // set even if it equals the default false.
        if (this.googleFinancial != googleFinancial || !googleFetched) {
            this.googleFinancial = googleFinancial;
            this.googleFetched = true;
            updated = true;
        }
    }

    public void setServerFinancial(boolean serverFinancial) {
        if (this.serverFinancial != serverFinancial) {
            this.serverFinancial = serverFinancial;
            updated = true;
        }
    }

    public boolean isAllowed() {
        // An explicit allowed flag wins; otherwise a name is allowed only when neither source
        // marked it financial.
        if (allowed)
            return true;
        else
            return !serverFinancial && !googleFinancial;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProtectorRecord that = (ProtectorRecord) o;
        return name.equalsIgnoreCase(that.name);
    }

    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT keeps the hash independent of the device locale and pairs
        // it with the case-insensitive equals.
        return Objects.hash(name.toLowerCase(Locale.ROOT));
    }
}
