package pl.com.quasavan.tools;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The Class Messages: texts of the user interface, read from the bundle of the chosen locale.
 */
public class Messages {
  private static final String BUNDLE_NAME = "pl.com.quasavan.tools.messages"; //$NON-NLS-1$

  private static volatile ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {
  }

  /**
   * Loads the bundle of the given locale; a locale without a bundle of its own falls back to the
   * default (English) bundle, not to the machine's locale.
   */
  public static void reloadLocale(String country, String lang) {
    resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, new Locale(lang, country),
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
  }

  public static String getString(String key) {
    try {
      return resourceBundle.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
