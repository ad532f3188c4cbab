import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.j2se.J2SEFontManager;

/*
 * Gives MIDP fonts their metrics outside a running emulator: installs a device whose only
 * working part is MicroEmulator's desktop font manager.
 */
final class FontDevice {

    static void install() {
        final FontManager fonts = new J2SEFontManager();
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getFontManager") ? fonts : null;
            }
        };
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(
                FontDevice.class.getClassLoader(), new Class[] { Device.class }, handler));
    }
}
