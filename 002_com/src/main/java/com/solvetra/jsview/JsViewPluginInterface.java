/*
 * Declares the extension kinds a plugin can provide, each tagged by a fixed integer, the Creator
 * that builds them and the contract of each kind. Type.get maps an integer back to its enum, and
 * Type.sets collects every integer for handing to the core.
 */
package com.solvetra.jsview;

import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public interface JsViewPluginInterface {

  enum Type {
    /**
     * Values are spaced by ten, so get(10) returns VideoPlayer while get(5) returns null.
     */
    URLResolve(0), VideoPlayer(10), AudioPlayer(20);
    public final int value;
    private Type(int value){
      this.value = value;
    }
    public static Type get(int v) {
      Type[] overlayTypes = Type.values();
      for (int i = 0; i < overlayTypes.length; i++) {
        if (overlayTypes[i].value == v ){
          return overlayTypes[i];
        }
      }
      return null;
    }

    public static Set<Integer> sets() {
      Type[] overlayTypes = Type.values();
      Set<Integer> set = new HashSet<Integer>();
      for (int i = 0; i < overlayTypes.length; i++) {
        set.add(overlayTypes[i].value);
      }
      return set;
    }
  }

  interface Creator {
    Extension newInstance(Type type);

  }
  interface Extension {}

  interface URLResolve extends Extension{
    URLConnection openConnection(URL url, int connTimeout, Exception error);
  }

  interface VideoPlayer extends MediaPlayer {}
  interface AudioPlayer extends MediaPlayer {}
  /**
   * Shared playback controls for the video and audio kinds.
   */
  interface MediaPlayer extends Extension {
    void prepare();
    void pause();
    void start();
    void stop();
  }
}
