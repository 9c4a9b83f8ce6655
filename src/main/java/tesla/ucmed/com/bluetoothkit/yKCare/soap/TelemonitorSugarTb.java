package tesla.ucmed.com.bluetoothkit.yKCare.soap;

/**
 * Blood glucose reading in mmol/L.
 */
public class TelemonitorSugarTb {
    public double sugar;
}
