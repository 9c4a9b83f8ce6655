package tesla.ucmed.com.bluetoothkit.yKCare.ecg;

/**
 * The twelve standard ECG leads. A lead is written as its ordinal.
 */
public enum LeadType {
    I, II, III, AVR, AVL, AVF, V1, V2, V3, V4, V5, V6
}
