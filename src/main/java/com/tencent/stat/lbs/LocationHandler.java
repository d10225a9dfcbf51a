/*
 * Runs StatLbsClient operations on the thread of the looper passed in, choosing one by
 * message.what and taking its argument from message.obj. Senders must put the matching type in
 * obj, since each case casts it without a check.
 */
package com.tencent.stat.lbs;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

class LocationHandler extends Handler
{
  final StatLbsClient client;

  public LocationHandler(StatLbsClient client, Looper looper)
  {
    super(looper);
    this.client = client;
  }

  @Override
  public void handleMessage(Message message)
  {
    StatLbsClient.g.d("LocationHandler>>handleMessage msg:" + message);
    switch (message.what)
    {
    case 0:
    {
      StatLbsClearOption clearOption = (StatLbsClearOption)message.obj;
      StatLbsClient.access$5600(this.client, clearOption);
      break;
    }
    case 1:
    {
      JSONObject registerData = (JSONObject)message.obj;
      try
      {
        // "user" is required, because get throws JSONException when the key is missing, and the
        // exception is passed to StatLbsClient.g.w; "option" is optional, because opt returns null
        // when it is absent.
        StatUser user = (StatUser)registerData.get("user");
        StatLbsRegisterOption registerOption = (StatLbsRegisterOption)registerData.opt("option");
        this.client.a(user, registerOption);
      }
      catch (JSONException e)
      {
        StatLbsClient.g.w(e);
      }
      break;
    }
    case 2:
    {
      StatLbsRequestOption requestOption = (StatLbsRequestOption)message.obj;
      StatLbsClient.access$6400(this.client, requestOption);
      break;
    }
    case 3:
      this.client.g();
      break;
    case 4:
      this.client.j();
      break;
    // Any other what value goes to the default Handler handling.
    default:
      super.handleMessage(message);
      break;
    }
  }
}
