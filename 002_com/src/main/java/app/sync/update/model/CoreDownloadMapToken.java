/*
 * Subclass that captures HashMap<String, CoreConfigParser.LocalConfig> as a Gson type token for
 * parsing generic maps.
 */
package app.sync.update.model;

import com.google.gson.reflect.TypeToken;
import com.solvetra.jsview.loader.coreupdater.CoreConfigParser;

import java.util.HashMap;

public class CoreDownloadMapToken extends TypeToken<HashMap<String, CoreConfigParser.LocalConfig>> {
}
