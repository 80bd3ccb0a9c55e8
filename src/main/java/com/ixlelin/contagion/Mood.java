package com.ixlelin.contagion;

/**
 * The emotional state a mob can carry. CALM is the default (no state stored);
 * PANIC and RAGE are emotional.
 */
public enum Mood {

    /** Default resting state — no mood metadata is persisted for calm mobs. */
    CALM,

    /** The mob is frightened. It flees and may spread panic to kin. */
    PANIC,

    /** The mob is enraged. It may attack players and may spread rage to kin. */
    RAGE;

    /** Safely parse a stored string back into a Mood. Unknown values fall back to CALM. */
    public static Mood fromStorage(String raw) {
        // Must come before valueOf, which throws NullPointerException on null rather than the
        // IllegalArgumentException caught below.
        if (raw == null) {
            return CALM;
        }
        try {
            // Matches only the exact, case-sensitive constant name that MoodManager.setMood
            // writes.
            return Mood.valueOf(raw);
        } catch (IllegalArgumentException ex) {
            return CALM;
        }
    }

    /** True for any mood that carries behavioural weight (PANIC or RAGE). */
    public boolean isEmotional() {
        // Any constant added later counts as emotional unless this check changes.
        return this != CALM;
    }
}
