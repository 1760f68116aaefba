/*
 * Recognises the phone makers whose own software stops apps in the background, from the
 * manufacturer and brand strings the phone reports, and names each maker's own settings screens
 * (start on its own, battery) to try in order. The screens are the makers' public component names,
 * which differ between their software versions; a screen missing on a phone is simply skipped by
 * the caller. The class holds no state.
 */
package delivery.shell.core;

import java.util.Locale;

/** The phone's maker, where it is one with its own switch to keep apps running. */
public final class MakerSwitch {

  /** The makers with an own switch. */
  public enum Maker {
    XIAOMI,
    HUAWEI,
    OPPO,
    VIVO,
    SAMSUNG
  }

  private MakerSwitch() {}

  /**
   * The maker named by {@code manufacturer}, else by {@code brand}, without regard to case or
   * surrounding spaces; null when neither is known. The makers' own brands on the same software
   * count as the maker: Redmi and POCO as Xiaomi, Honor as Huawei, realme as OPPO, iQOO as vivo.
   */
  public static Maker of(String manufacturer, String brand) {
    Maker maker = named(manufacturer);
    return maker != null ? maker : named(brand);
  }

  private static Maker named(String name) {
    if (name == null) return null;
    switch (name.trim().toLowerCase(Locale.ROOT)) {
      case "xiaomi":
      case "redmi":
      case "poco":
        return Maker.XIAOMI;
      case "huawei":
      case "honor":
        return Maker.HUAWEI;
      case "oppo":
      case "realme":
        return Maker.OPPO;
      case "vivo":
      case "iqoo":
        return Maker.VIVO;
      case "samsung":
        return Maker.SAMSUNG;
      default:
        return null;
    }
  }

  /** The maker's own screens, each {package, class}, in the order they are tried. */
  public static String[][] screens(Maker maker) {
    switch (maker) {
      case XIAOMI:
        return new String[][] {
          {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
          {"com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"},
        };
      case HUAWEI:
        return new String[][] {
          {"com.huawei.systemmanager",
              "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
          {"com.huawei.systemmanager",
              "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"},
          {"com.huawei.systemmanager",
              "com.huawei.systemmanager.optimize.process.ProtectActivity"},
        };
      case OPPO:
        return new String[][] {
          {"com.coloros.safecenter",
              "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
          {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
          {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
        };
      case VIVO:
        return new String[][] {
          {"com.vivo.permissionmanager",
              "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
          {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
          {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
        };
      default:
        // SAMSUNG: the battery screen of its device care.
        return new String[][] {
          {"com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"},
          {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
        };
    }
  }
}
