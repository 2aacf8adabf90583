/*
 * Part of a plain stand-in for the host app com.heytap.mydevices: a card's view holder, which
 * paints the host's own picture for the device type.
 */
package aa;

import com.heytap.mydevices.Hooked;
import com.oplus.mydevices.domain.entities.cards.QuickCardDeviceData;

public final class vn {
    public final Mn e = new Mn();

    public void h(QuickCardDeviceData data) {
        Hooked.call(vn.class, "h", new Class<?>[] {QuickCardDeviceData.class}, this,
                new Object[] {data}, args -> {
                    QuickCardDeviceData card = (QuickCardDeviceData) args[0];
                    e.d("android.resource://com.heytap.mydevices/drawable/device_"
                            + card.getDeviceType().name().toLowerCase(), card.getName(),
                            card.getDeviceType(), 0);
                    return null;
                });
    }

    public void i() {
        Hooked.call(vn.class, "i", new Class<?>[0], this, new Object[0], args -> null);
    }
}
