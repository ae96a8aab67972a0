/**
 * Seven constant arrays of four integer ids each. As interface fields they are implicitly public,
 * static and final, but the contents of each array can still be changed.
 */
interface SpriteIdTables {

    int[] frameGroupA = {
             675,  676,  677,  678
    };
    int[] frameGroupB = {
             679,  680,  681,  682
    };

    int[] frameGroupC = {
             833,  834,  835,  836
    };
    int[] frameGroupD = {
             837,  838,  839,  840
    };

    int[] frameGroupE = {
             390,  391,  392,  697
    };
    int[] frameGroupF = {
             393,  394,  395,  696
    };
    int[] frameGroupG = {
             826,  827,  828,  698
    };
}
