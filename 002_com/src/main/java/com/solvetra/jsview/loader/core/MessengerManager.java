/*
 * Keeps one Messenger per client name and delivers two kinds of messages: replies for async calls,
 * sent to a single client, and events, broadcast to every registered client. Each message carries
 * a Bundle with a fixed key layout that the client side reads.
 */
package com.solvetra.jsview.loader.core;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.solvetra.jsview.loader.intf.LoaderCommon;

import java.util.HashMap;

public class MessengerManager {

  /**
   * Keyed by client name; registering the same name again replaces the earlier Messenger.
   */
  public HashMap<String, Messenger> clients;

  public MessengerManager() {
    clients = new HashMap<>();
  }

  public void registerClient(String clientName, IBinder binder) {
    if (clientName == null && binder == null) {
      Log.e("MessengerManager", "Invalid params client_name=" + clientName + " binder=" + binder);
      return;
    }
    clients.put(clientName, new Messenger(binder));
  }

  public void sendAck(AsyncCallDispatcher.CallRequest req, Bundle data) {
    // A client that never registered under this exact name gets no ack, only a log line.
    Messenger messenger = clients.get(req.clientName);
    Log.d("MessengerManager", "sendAsyncCallAck: reply ack client_name=" + req.clientName);
    if (messenger == null) {
      Log.d("MessengerManager", "Lost messenger for name=" + req.clientName);
      return;
    }
    // Reply layout: "id" is the call id, "seq" the caller's sequence number and "data" the status
    // bundle from ResultBundles.
    Bundle args = new Bundle();
    args.putString("id", req.id);
    args.putInt("seq", req.seq);
    args.putBundle("data", data);
    Message m = new Message();
    // MESSENGER_ID_REPLY marks an async call ack; fireEvent uses MESSENGER_ID_EVENT.
    m.what = LoaderCommon.MESSENGER_ID_REPLY;
    m.setData(args);
    try {
      messenger.send(m);
    } catch (RemoteException e) {
      Log.e("MessengerManager", "Lost connection warning:", e);
    }
  }

  public void fireEvent(String name, Bundle params) {
    // With no registered clients, the event is dropped.
    if (clients.isEmpty()) {
      Log.d("MessengerManager", "no target to fire event.");
      return;
    }
    Log.d("MessengerManager", "fireEvent name=" + name);
    // Event layout: "name" is the event name and "params" is its argument bundle.
    Bundle data = new Bundle();
    data.putString("name", name);
    data.putBundle("params", params);
    Message m = new Message();
    m.what = LoaderCommon.MESSENGER_ID_EVENT;
    m.setData(data);
    // Each client gets its own copy of the message; one failing client is logged and skipped so
    // the rest still receive the event.
    for (String client : clients.keySet()) {
      Messenger r = clients.get(client);
      try {
        r.send(Message.obtain(m));
      } catch (RemoteException e) {
        Log.d("MessengerManager", "Lost connect for client=" + client);
      }
    }
  }
}
