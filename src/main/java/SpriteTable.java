/**
 * The game's fixed numbers: score rules and continues per difficulty (0 easy to 3 expert),
 * rank thresholds per stage, chain layout per actor kind and health values.
 */
final class SpriteTable {

    /**
     * Seven values per difficulty: bonus for destroying everything, points per percent destroyed,
     * multipliers of scoreAux1 (chains destroyed), scoreAux2 (large targets destroyed) and scoreAux3
     * (lives left), the no-damage bonus, and the score scale in percent.
     */
    static final int[] upgradeStats = {
        5000, 40, 100, 250, 1000, 2000, 50,
        10000, 80, 200, 500, 2000, 4000, 100,
        15000, 120, 300, 750, 3000, 6000, 150,
        20000, 160, 400, 1000, 4000, 8000, 200,
    };

    /** Continues per difficulty, -1 for unlimited; one is spent each time the last life is lost. */
    static final int[] continueCounts = {-1, 6, 4, 2};

    /** Per stage the scores (at 100% scale) for ranks 6, 5 and 4, rank 4 being the best. */
    static final int[] rankThresholds = {
        8000, 14000, 20000,
        10000, 17000, 24000,
        12000, 20000, 28000,
        14000, 23000, 32000,
        16000, 26000, 36000,
        20000, 32000, 44000,
    };

    /**
     * Per actor kind: the index in attrs of a chain's member count; the next two bytes are the offset
     * in pixels of each member from the one before it.
     */
    static final int[] childSlotIndex = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0,
    };

    /** Per difficulty: in a chain only every (n+1)-th member fires; 0 lets every member fire. */
    static final int[] comboLimits = {3, 2, 1, 0};

    /** Per difficulty, in percent: a kind-23 body's children get 4 * hitBase / 100 health. */
    static final int[] hitBase = {100, 150, 200, 250};

    /** Health values a scene record names by index; [5] is the player's full health. */
    static final int[] healthTable = {1, 3, 6, 12, 40, 8, 80};
}
