/* Part of a plain stand-in for the host app com.heytap.mydevices: paints a card's image URI. */
package aa;

import com.heytap.mydevices.Hooked;
import com.oplus.mydevices.domain.entities.device.DeviceType;

public final class Mn {
    /** The URI this card last painted. */
    public String painted;

    public void d(String uri, String name, DeviceType type, Integer placeholder) {
        Hooked.call(Mn.class, "d",
                new Class<?>[] {String.class, String.class, DeviceType.class, Integer.class}, this,
                new Object[] {uri, name, type, placeholder}, args -> {
                    painted = (String) args[0];
                    return null;
                });
    }
}
