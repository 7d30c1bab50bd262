/*
 * Builds the observable rows of the weather settings screen: the current and forecast provider
 * rows, a location row, a fix row and three detail rows. Row state comes from two sources: the
 * global provider ids in WeatherProviders, and a WeatherSettingsStore that holds per-location
 * provider ids and city info. Each update method builds a fresh row object and replaces the
 * observable's whole value. onViewCreated must run first, because it initialises the store before
 * any row reads it. onActivityResult, refreshProviders and confirmProviders rebuild rows after
 * changes. Row clicks become PropertyClick events, and dialogs leave through two nullable function
 * fields.
 */
package yo.host.ui.options.weather;

import androidx.lifecycle.ViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import platform.android.weather.data.provider.WeatherProviders;

import rs.lib.mp.Log2;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.locale.Translator;

import yo.host.Host;
import yo.host.ui.landscape.common.model.DialogMessage;
import yo.host.ui.landscape.common.model.PropertyClick;
import yo.host.ui.landscape.common.model.SettingsItem;
import yo.host.ui.weather.currentsettings.WeatherSettingsStore;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;

public final class WeatherSettingsViewModel extends ViewModel {
   public static final Companion Companion = new Companion(null);
   public final ObservableValue<SettingsItem> fixItem;
   public final ObservableValue<WeatherSettingsItem> locationItem;
   /**
    * Receives the Foreca-only warning built by showForecaOnlyWarning; while null, the warning is
    * dropped.
    */
   public Function1<? super DialogMessage, Unit> onInfoDialog;
   /**
    * Receives the question built by confirmProviders; while null, no question is shown and nothing
    * else happens.
    */
   public Function1<? super DialogMessage, Unit> onUseProviderDialog;
   public final ObservableValue<SettingsItem> rainChanceItem = new ObservableValue<>(new SettingsItem(false));
   /**
    * Per-location store whose provider ids, when non-null, are checked alongside the global ids by
    * the availability tests.
    */
   private final WeatherSettingsStore repository = new WeatherSettingsStore();
   public final ObservableValue<WeatherSettingsItem> secondarySourceItem;
   public final EventSignal<PropertyClick> clickEvents = new EventSignal<>();
   public final ObservableValue<WeatherSettingsItem> sourceItem = new ObservableValue<>(new WeatherSettingsItem(false));
   public final ObservableValue<SettingsItem> uvIndexItem = new ObservableValue<>(new SettingsItem(false));
   public final ObservableValue<SettingsItem> waterTemperatureItem = new ObservableValue<>(new SettingsItem(false));

   public WeatherSettingsViewModel() {
      this.secondarySourceItem = new ObservableValue<>(new WeatherSettingsItem(false));
      this.fixItem = new ObservableValue<>(new SettingsItem(false));
      this.locationItem = new ObservableValue<>(new WeatherSettingsItem(false));
   }

   /**
    * Points the global current and forecast providers at the two Foreca ids and then rebuilds the
    * provider, detail and location rows; the fix row is left unchanged.
    */
   private final void setDefaultProviders(boolean revertMixedProviders) {
      if (revertMixedProviders) {
         // Clearing both store entries first means a null store id then passes the location check
         // in isFullForecastAvailable.
         this.repository.reset("current");
         this.repository.reset("forecast");
      }

      WeatherProviders.setProviderId("current", "foreca-nowcasting");
      WeatherProviders.setProviderId("forecast", "foreca");
      // The rows are rebuilt only after the ids are set, because every update method reads them.
      this.updateDetailItems();
      this.updateCurrentItem();
      this.updateForecastItem();
      this.updateLocationItem();
   }

   /**
    * Accepts exactly "foreca", "foreca-nowcasting" and "yrno"; Intrinsics.areEqual tolerates null,
    * so a null id returns false.
    */
   private final boolean isKnownProvider(String id) {
      boolean known;
      if (!Intrinsics.areEqual("foreca", id) && !Intrinsics.areEqual("foreca-nowcasting", id) && !Intrinsics.areEqual("yrno", id)) {
         known = false;
      } else {
         known = true;
      }

      return known;
   }

   private final void updateCurrentItem() {
      // Row id 0; onPropertyClick maps it to target 1. Labelled as the forecast row is.
      String providerName = WeatherProviders.getProviderName(WeatherProviders.getProviderId("current"));
      WeatherSettingsItem item = new WeatherSettingsItem(true, 0, Translator.get("Current weather"));
      // A null provider name falls back to the translated "Default".
      item.label = providerName != null ? providerName : Translator.get("Default");
      this.sourceItem.setValue(item);
   }

   /**
    * Unlike the current row, a null forecast id skips the name lookup entirely; the label is
    * "Default" whenever the id or its name is null.
    */
   private final void updateForecastItem() {
      String providerId = WeatherProviders.getProviderId("forecast");
      String provider = Translator.get("Default");
      if (providerId != null) {
         String providerName = WeatherProviders.getProviderName(providerId);
         if (providerName != null) {
            provider = providerName;
         }
      }

      WeatherSettingsItem item = new WeatherSettingsItem(true, 1, Translator.get("Weather forecast"));
      item.label = provider;
      this.secondarySourceItem.setValue(item);
   }

   private final void updateLocationItem() {
      LocationInfo cityInfo = this.repository.getCityInfo();
      // Row id 5, which onPropertyClick maps to target 3; the title is null when the store has no
      // city.
      WeatherSettingsItem item = new WeatherSettingsItem(true, 5, cityInfo != null ? cityInfo.getName() : null);
      this.locationItem.setValue(item);
   }

   /**
    * Built only by onViewCreated; the row is selected when the landscape manager's selected
    * location id equals "#home".
    */
   private final void updateFixItem() {
      Host host = Host.getInstance();
      LocationManager locationInfo = host.getLandscapeManager().getSelectedInfo();
      ObservableValue<SettingsItem> fixValue = this.fixItem;
      SettingsItem item = new SettingsItem(true);
      item.title = Translator.get("Fix Weather");
      item.selected = Intrinsics.areEqual("#home", locationInfo.getId());
      fixValue.setValue(item);
   }

   /**
    * Water temperature (id 2) and UV index (id 3) are selected when full forecast is not
    * available; rain chance (id 4) is selected when rain chance is not available. For example,
    * current "yrno" with forecast "foreca" gives fullForecast false, so both the water and UV rows
    * are selected.
    */
   private final void updateDetailItems() {
      boolean fullForecast = this.isFullForecastAvailable();
      ObservableValue<SettingsItem> detailValue = this.waterTemperatureItem;
      SettingsItem item = new SettingsItem(true, 2, Translator.get("Water temperature"));
      item.selected = !fullForecast;
      detailValue.setValue(item);
      detailValue = this.uvIndexItem;
      item = new SettingsItem(true, 3, Translator.get("UV index"));
      item.selected = !fullForecast;
      detailValue.setValue(item);
      detailValue = this.rainChanceItem;
      item = new SettingsItem(true, 4, Translator.get("Rain chance"));
      item.selected = !this.isRainChanceAvailable();
      detailValue.setValue(item);
   }

   /**
    * Codes 1 and 2 reload the store before rebuilding; code 3 rebuilds without reloading; any
    * other code returns false and changes nothing. The fix row is never rebuilt here.
    */
   public final boolean onActivityResult(int requestCode) {
      Log2.debug("WeatherSettingsViewModel", "handleActivityResult: " + requestCode);
      boolean handled;
      if (requestCode != 1 && requestCode != 2) {
         if (requestCode != 3) {
            handled = false;
            return handled;
         }
      } else {
         this.repository.reload();
      }

      handled = true;
      this.updateCurrentItem();
      this.updateForecastItem();
      this.updateDetailItems();
      this.updateLocationItem();
      return handled;
   }

   /**
    * True if the resolved global forecast provider is known, or if the store's forecast id is
    * non-null and known. For example, a resolved "yrno" gives true whatever the store holds.
    */
   public final boolean isRainChanceAvailable() {
      boolean available = this.isKnownProvider(WeatherProviders.resolveProviderId("forecast"));
      String forecastProvider = this.repository.getProviderId("forecast");
      if (forecastProvider != null && this.isKnownProvider(forecastProvider) || available) {
         available = true;
      } else {
         available = false;
      }

      return available;
   }

   /**
    * Both global ids must be Foreca ids, and neither store id may be a non-Foreca id; a null store
    * id passes. For example, global ids foreca and foreca-nowcasting with a store forecast of
    * "yrno" returns false.
    */
   public final boolean isFullForecastAvailable() {
      boolean forecastIsForeca = this.isForecaProvider(WeatherProviders.getProviderId("forecast"));
      boolean currentIsForeca = this.isForecaProvider(WeatherProviders.getProviderId("current"));
      boolean fullProvider;
      if (forecastIsForeca && currentIsForeca) {
         fullProvider = true;
      } else {
         fullProvider = false;
      }

      String currentProvider = this.repository.getProviderId("current");
      String forecastProvider = this.repository.getProviderId("forecast");
      boolean locationUsesForeca;
      if (currentProvider != null && !this.isForecaProvider(currentProvider) || forecastProvider != null && !this.isForecaProvider(forecastProvider)) {
         locationUsesForeca = false;
      } else {
         locationUsesForeca = true;
      }

      return fullProvider && locationUsesForeca;
   }

   /**
    * Matches only "foreca" and "foreca-nowcasting"; null returns false.
    */
   public final boolean isForecaProvider(String id) {
      boolean foreca;
      if (!Intrinsics.areEqual("foreca", id) && !Intrinsics.areEqual("foreca-nowcasting", id)) {
         foreca = false;
      } else {
         foreca = true;
      }

      return foreca;
   }

   /**
    * When isForecaOnly is false, this does nothing. Otherwise it joins two translated sentences
    * with a blank line, naming the row title and Foreca's display name, and hands them to
    * onInfoDialog.
    */
   public final void showForecaOnlyWarning(boolean isForecaOnly, SettingsItem state) {
      if (isForecaOnly) {
         String prop = Translator.format("Parameter \"{0}\" is provided by \"{1}\" weather service only.", new String[]{String.valueOf(state.title), WeatherProviders.getProviderName("foreca")});
         String provider = Translator.format("Receive weather from \"{0}\"?", new String[]{WeatherProviders.getProviderName("foreca")});
         DialogMessage dialogMessage = new DialogMessage();
         StringBuilder message = new StringBuilder();
         message.append(prop);
         message.append("\n\n");
         message.append(provider);
         dialogMessage.message = message.toString();
         Function1<? super DialogMessage, Unit> listener = this.onInfoDialog;
         if (listener != null) {
            listener.invoke(dialogMessage);
         }
      }
   }

   /**
    * Unlike updateLocationItem, which tolerates a missing city, this throws IllegalStateException
    * when the store has none.
    */
   public final LocationInfo getCityInfo() {
      LocationInfo cityInfo = this.repository.getCityInfo();
      if (cityInfo == null) {
         throw new IllegalStateException("Required value was null.".toString());
      } else {
         return cityInfo;
      }
   }

   /**
    * Clears the store's per-location ids before applying the Foreca defaults.
    */
   public final void refreshProviders() {
      this.setDefaultProviders(true);
   }

   public final void refreshDetails() {
      this.updateDetailItems();
   }

   /**
    * Maps row ids to targets: 0 becomes 1, 1 becomes 2 and 5 becomes 3. Any other id yields -1,
    * and that event is still dispatched.
    */
   public final void onPropertyClick(int id) {
      Log2.debug("WeatherSettingsViewModel", "onPropertyClick: " + id);
      int target = -1;
      if (id != 0) {
         if (id != 1) {
            if (id == 5) {
               target = 3;
            }
         } else {
            target = 2;
         }
      } else {
         target = 1;
      }

      PropertyClick event = new PropertyClick(target);
      this.clickEvents.dispatch(event);
   }

   public final void onViewCreated() {
      Log2.debug("WeatherSettingsViewModel", "onViewCreated");
      // The store must be initialised before the updates below read provider ids and city info.
      this.repository.init();
      this.updateCurrentItem();
      this.updateForecastItem();
      this.updateFixItem();
      this.updateDetailItems();
      this.updateLocationItem();
   }

   public final void onViewDestroyed() {
      Log2.debug("WeatherSettingsViewModel", "onViewDestroyed");
   }

   public final void onDetailsChanged() {
      this.updateDetailItems();
   }

   /**
    * If the store holds a non-Foreca id for either kind, this asks through onUseProviderDialog,
    * naming Foreca and the city (null when absent); the answer is not handled here. Otherwise it
    * applies the defaults directly without resetting the store.
    */
   public final void confirmProviders() {
      String current = this.repository.getProviderId("current");
      String forecast = this.repository.getProviderId("forecast");
      if (forecast != null && !this.isForecaProvider(forecast) || current != null && !this.isForecaProvider(current)) {
         DialogMessage dialogMessage = new DialogMessage();
         String forecaName = WeatherProviders.getProviderName("foreca");
         String[] args = new String[2];
         args[0] = forecaName;
         LocationInfo cityInfo = this.repository.getCityInfo();
         String cityName = null;
         if (cityInfo != null) {
            cityName = cityInfo.getName();
         }

         args[1] = cityName;
         dialogMessage.message = Translator.format("Do you want to use \"{0}\" for \"{1}\"?", args);
         Function1<? super DialogMessage, Unit> listener = this.onUseProviderDialog;
         if (listener != null) {
            listener.invoke(dialogMessage);
         }

      } else {
         this.setDefaultProviders(false);
      }
   }

   @Override
   protected void onCleared() {
      // Disposes every observable and the event signal and drops both dialog callbacks, so no
      // screen listener stays referenced.
      this.waterTemperatureItem.dispose();
      this.uvIndexItem.dispose();
      this.rainChanceItem.dispose();
      this.sourceItem.dispose();
      this.secondarySourceItem.dispose();
      this.fixItem.dispose();
      this.clickEvents.dispose();
      this.onInfoDialog = null;
      this.onUseProviderDialog = null;
      this.locationItem.dispose();
      super.onCleared();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
