package unnamed;

final class OrdinalMap {

    static final int[] indexMap;

    static {
        RtspMethod.values();
        indexMap = new int[9];
        try {
            indexMap[1] = 1;
        } catch(NoSuchFieldError _ex) { }
        try {
            indexMap[2] = 2;
        } catch(NoSuchFieldError _ex) { }
        try {
            indexMap[3] = 3;
        } catch(NoSuchFieldError _ex) { }
        try {
            indexMap[4] = 4;
        } catch(NoSuchFieldError _ex) { }
        try {
            indexMap[5] = 5;
        } catch(NoSuchFieldError _ex) { }
        try {
            indexMap[6] = 6;
        } catch(NoSuchFieldError _ex) { }
        try {
            indexMap[7] = 7;
        } catch(NoSuchFieldError _ex) { }
        try {
            indexMap[8] = 8;
        } catch(NoSuchFieldError _ex) { }
    }
}
