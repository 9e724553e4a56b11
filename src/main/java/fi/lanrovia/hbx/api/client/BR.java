/*
 * Holds integer ids for data-binding variable names. DataBinderMapperImpl.BrIdNames holds the same
 * id-to-name pairs in reverse, for turning ids back into names.
 */
package fi.lanrovia.hbx.api.client;

public class BR {
    public static final int _all = 0;
    public static final int bucket = 1;
    /**
     * Fields are not in id order; each value must equal its entry in BrIdNames.
     */
    public static final int bucketIndex = 9;
    public static final int channel = 8;
    public static final int context = 7;
    public static final int currentProgram = 2;
    public static final int datetimePrinter = 11;
    public static final int index = 10;
    public static final int nextProgram = 5;
    public static final int program = 12;
    public static final int recordingTargetOption = 3;
    public static final int showOnlyRadioOptions = 4;
    public static final int vodMedia = 6;
}
