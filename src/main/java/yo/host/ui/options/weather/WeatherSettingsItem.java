/*
 * A settings row that adds a display label, empty by default, to the base row's enabled flag, id
 * and title.
 */
package yo.host.ui.options.weather;

import yo.host.ui.landscape.common.model.SettingsItem;

public final class WeatherSettingsItem extends SettingsItem {
   public String label = "";

   public WeatherSettingsItem(boolean enabled) {
      super(enabled);
   }

   public WeatherSettingsItem(boolean enabled, int id, String title) {
      super(enabled, id, title);
   }
}
