/*
 * Turns an IME settings JSON string into a call to ForgeCanvas.updateImeAdapter for the canvas
 * behind a HandleRegistry handle. The delegate sends the IME's status, text and action callbacks
 * back to the native runtime as small JSON strings through NativeOnImeEvent.
 */
package com.seldanix.forge.Compontents;

import android.net.Uri;
import android.util.Log;

import com.seldanix.forge.NativeBridge.HandleRegistry;
import com.seldanix.forge.NativeBridge.NativeBridge;

import app.media.ImeAdapter;
import app.media.ImeInputType;

import org.json.JSONException;
import org.json.JSONObject;

public class EditViewControl {
     /**
      * _this is the canvas handle and ime_id identifies the edit field; the IME work itself is
      * posted to the main thread by the canvas.
      */
     public static void UpdateImeState(long _this, int ime_id, String settings) {
          try {
              int input_type = ImeInputType.NONE;
              String text ="";
              int selectionStart = 0;
              int selectionEnd = 0;
              boolean showImeIfNeeded = false;
              int compositionStart = 0;
              int compositionEnd = 0;

              // Empty settings keep the defaults: type NONE, empty text, no forced IME and
              // positions 0. With NONE the canvas removes that field's IME view.
              if (!settings.isEmpty()) {
                  JSONObject jsonObject = new JSONObject(settings);
                  // input_type is required: getInt throws JSONException when it is absent, the
                  // catch below logs it, and no update happens.
                  input_type = jsonObject.getInt("input_type");
                  text = jsonObject.optString("text", "");
                  // A missing key counts as 1, so the IME may be shown; this differs from the
                  // empty-settings default of false.
                  showImeIfNeeded = (jsonObject.optInt("showImeIfNeeded", 1) == 1) ? true : false;
                  selectionStart = jsonObject.optInt("selectionStart", 0);
                  selectionEnd = jsonObject.optInt("selectionEnd", 0);
                  // Missing composition bounds become -1 here, unlike the 0 used for empty
                  // settings.
                  compositionStart = jsonObject.optInt("compositionStart", -1);
                  compositionEnd = jsonObject.optInt("compositionEnd", -1);
              } else {
                  Log.d("EditViewControl", "UpdateImeState settings.isEmpty");
              }

              final ForgeCanvas forgeCanvas = HandleRegistry.getByHandleAs(_this,ForgeCanvas.class);
              int contentOffY = 0;
              forgeCanvas.updateImeAdapter(ime_id, input_type, contentOffY, text, selectionStart, selectionEnd, compositionStart, compositionEnd, showImeIfNeeded, true, new ImeAdapter.ImeDelegate() {
                  @Override
                  public void onStatusChanged(final int id, final int status) {
                      // The runtime handle is read when the callback fires, so events go to the
                      // runtime current at that moment.
                      NativeBridge.NativeOnImeEvent(forgeCanvas.getFrtNativeHandle(), id,  "{\"status\":\"" + status + "\"}");
                  }

                  @Override
                  public void onTextChanged(final int id, final String text, final int select_start, final int select_end) {
                      // Uri.encode with no allowed characters percent-encodes everything except
                      // letters, digits and -_.!~*'(), so quotes cannot break the JSON; for
                      // example, a"b becomes a%22b.
                      NativeBridge.NativeOnImeEvent(forgeCanvas.getFrtNativeHandle(), id,  "{\"text\":\"" + Uri.encode(text.toString(),"") + "\",\"select_start\":" + select_start + ",\"select_end\":" + select_end + "}");
                  }

                  @Override
                  public void onAction(final int id, final int action_code) {
                      NativeBridge.NativeOnImeEvent(forgeCanvas.getFrtNativeHandle(), id,  "{\"action\":\"" + action_code + "\"}");
                  }
              });


          } catch (JSONException e) {
              Log.e("EditViewControl", "UpdateImeState", e);
          }
    }
}
