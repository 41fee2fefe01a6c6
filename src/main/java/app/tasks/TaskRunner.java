/*
 * Packs an action code with a target and an argument so that one Runnable class can carry many
 * unrelated jobs. run() casts target and argument to the types its action expects, so a mismatched
 * pair fails with ClassCastException. Actions 0 and 1 hand a Provider to a DeferredProvider or a
 * LazySet, 2 runs a runnable under a set thread priority and StrictMode policy, 3 to 5 complete a
 * future or task, 6 ends a scheduler job, and 7 and 8 post to the server. Every other value
 * renders one page of history into a HistoryActivity.
 */
package app.tasks;

import app.di.Provider;
import app.futures.TaskSource;
import app.gateway.GatewayApi;
import app.gateway.GatewayPrefs;
import app.gateway.HistoryItem;
import app.gateway.HistoryPage;
import app.gateway.VersionConfig;
import app.push.PushRegistrar;
import app.threads.PrioritizedRunnable;
import app.threads.ResultFuture;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.synono.simgateway.GatewayService;
import com.synono.simgateway.HistoryActivity;
import events.EventHandler;
import futures.AtomicHelper;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

// Runs one of several small tasks, chosen by action.
public final class TaskRunner implements Runnable {
  /**
   * Selects the branch in run(); any value other than 0 to 8, negatives included, falls to the
   * history branch.
   */
  public final int action;
  /**
   * What target and argument must hold depends on action, e.g. action 6 needs a
   * JobInfoSchedulerService and JobParameters.
   */
  public final Object target;
  public final Object argument;

  public TaskRunner(Object target, Object argument, int action) {
    this.action = action;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final void run() {
    // Each branch returns at its end, so exactly one job runs per call.
    switch (action) {
      case 0:
        {
          DeferredProvider deferred = (DeferredProvider) target;
          Provider provider = (Provider) argument;
          // The delegate must still be the unset sentinel; a second call throws here before taking
          // the lock.
          if (deferred.delegate != DeferredProvider.unset) {
            throw new IllegalStateException("provide() can be called only once.");
          }
          EventHandler handler;
          // Reading and clearing the factory and publishing the delegate happen under one lock, so
          // another thread locking on the same object sees all of it or none of it.
          synchronized (deferred) {
            handler = deferred.factory;
            deferred.factory = null;
            deferred.delegate = provider;
          }
          // getClass() on a null factory throws NullPointerException, so this fails when no
          // factory was stored.
          handler.getClass();
          return;
        }
      case 1:
        {
          LazySet lazySet = (LazySet) target;
          Provider provider = (Provider) argument;
          synchronized (lazySet) {
            // While values is null the provider is only queued in pending; afterwards it is
            // resolved at once with get(). The lock keeps the check and the add atomic for callers
            // that also lock on this set.
            if (lazySet.values == null) {
              lazySet.pending.add(provider);
            } else {
              lazySet.values.add(provider.get());
            }
          }
          return;
        }
      case 2:
        {
          PrioritizedRunnable prioritized = (PrioritizedRunnable) target;
          // Both the priority and the StrictMode policy remain on this thread after the runnable
          // returns.
          android.os.Process.setThreadPriority(prioritized.priority);
          StrictMode.ThreadPolicy policy = prioritized.policy;
          if (policy != null) {
            StrictMode.setThreadPolicy(policy);
          }
          ((Runnable) argument).run();
          return;
        }
      case 3:
        {
          Callable callable = (Callable) target;
          TaskSource source = (TaskSource) argument;
          try {
            // Any Exception from call() or from storing the result is caught below and passed to
            // source.setException.
            Object result = callable.call();
            ResultFuture future = source.future;
            future.getClass();
            // A null result is stored as the future's null marker
            Object value = result == null ? AtomicHelper.NULL : result;
            if (AtomicHelper.INSTANCE.casValue(future, null, value)) {
              AtomicHelper.complete(future);
            }
          } catch (Exception e) {
            source.setException(e);
          }
          return;
        }
      case 4:
        {
          TaskCompletionSource completion = (TaskCompletionSource) argument;
          FirebaseMessaging messaging = (FirebaseMessaging) target;
          try {
            // A result or any Exception completes the task; an Error is not caught and leaves
            // run().
            completion.setResult(messaging.a());
          } catch (Exception e) {
            completion.setException(e);
          }
          return;
        }
      case 5:
        {
          TaskCompletionSource completion = (TaskCompletionSource) argument;
          PushRegistrar registrar = (PushRegistrar) target;
          try {
            completion.setResult(registrar.fetch());
          } catch (Exception e) {
            completion.setException(e);
          }
          return;
        }
      case 6:
        {
          ((JobInfoSchedulerService) target).jobFinished((JobParameters) argument, false);
          return;
        }
      case 7:
        {
          Context context = ((GatewayService) target).getApplicationContext();
          GatewayPrefs prefs = (GatewayPrefs) argument;
          SharedPreferences linePrefs = prefs.linePrefs;
          // The attempt time is stored before any network work, so it is recorded even when the
          // ping fails; ping_at changes only on success.
          linePrefs.edit().putLong("ping_try_at", System.currentTimeMillis()).apply();
          String serverUrl = prefs.getServerUrl();
          String host;
          try {
            String parsedHost = new URI(serverUrl).getHost();
            host = parsedHost != null ? parsedHost.toLowerCase(Locale.ROOT) : "";
          } catch (Exception e) {
            host = "";
          }
          // Servers under the vendor's own domain are the hosted edition
          boolean cloud = host.equals("vendor.example") || host.endsWith(".vendor.example");
          JSONObject payload = new JSONObject();
          try {
            String installId = linePrefs.getString("install_id", null);
            // The id is created once and saved, so later pings send the same value.
            if (installId == null) {
              installId = UUID.randomUUID().toString();
              linePrefs.edit().putString("install_id", installId).apply();
            }
            payload.put("install_id", installId);
            String versionName;
            try {
              // A null version name or a failed lookup both send "".
              versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
              if (versionName == null) {
                versionName = "";
              }
            } catch (Exception e) {
              versionName = "";
            }
            payload.put("version", versionName);
            long versionCode = 0L;
            try {
              PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
              // From API 28 the long version code is read; below that the older int field is used.
              // If the lookup fails, 0 is sent.
              if (Build.VERSION.SDK_INT >= 28) {
                versionCode = packageInfo.getLongVersionCode();
              } else {
                versionCode = packageInfo.versionCode;
              }
            } catch (Exception e) {
            }
            // put returns the same JSONObject, which lets the calls chain.
            payload.put("version_code", versionCode).put("line_label", prefs.getLabel()).put("edition", cloud ? "cloud" : "selfhosted");
            // Only self-hosted installs send their licence token
            String token = "";
            if (!cloud) {
              String licToken = linePrefs.getString("lic_token", "");
              if (licToken != null) {
                token = licToken;
              }
            }
            payload.put("token", token);
          } catch (JSONException e) {
            // Keys are constants, so this cannot happen
            throw new IllegalStateException(e);
          }

          try {
            Request.Builder builder = new Request.Builder();
            builder.url("https://api.vendor.example/sim-gateway/app/ping");
            builder.method("POST", RequestBody.create(payload.toString(), MediaType.get("application/json")));
            Request request = builder.build();
            // execute() blocks the calling thread until the response arrives; try-with-resources
            // closes the response on every path.
            try (Response response = VersionConfig.httpClientConfig.newCall(request).execute()) {
              int code = response.code();
              // Only a 2xx reply is used. A missing body becomes "", and new JSONObject("") throws
              // JSONException, which the outer catch drops, so neither saveLatestVersionInfo nor
              // ping_at runs.
              if (code >= 200 && code < 300) {
                ResponseBody body = response.body();
                String text = body != null ? body.string() : null;
                VersionConfig.saveLatestVersionInfo(prefs, new JSONObject(text != null ? text : ""));
                linePrefs.edit().putLong("ping_at", System.currentTimeMillis()).apply();
              }
            }
          } catch (Exception e) {
            // A failed ping is dropped
          }
          return;
        }
      case 8:
        {
          GatewayPrefs prefs = (GatewayPrefs) target;
          String token = (String) argument;
          try {
            GatewayApi api = new GatewayApi(prefs);
            String projectId = "";
            try {
              // getInstance throws when no default FirebaseApp has been initialized; that is
              // caught and project_id is sent as "".
              FirebaseApp app = FirebaseApp.getInstance();
              String id = app.getOptions().getProjectId();
              if (id != null) {
                projectId = id;
              }
            } catch (Throwable e) {
            }
            GatewayApi.request(api, "/push-token", new JSONObject().put("token", token).put("project_id", projectId), 12);
            // push_sent is written only after the request returns without throwing; any Throwable
            // leaves its previous value in place.
            prefs.linePrefs.edit().putString("push_sent", token).apply();
          } catch (Throwable e) {
          }
          return;
        }
      default:
        {
          HistoryActivity activity = (HistoryActivity) target;
          // The loading flag and button are reset before the result is checked, so success and
          // failure leave the same enabled state.
          activity.loading = false;
          activity.loadMoreButton.setEnabled(true);
          HistoryPage page = (HistoryPage) argument;
          if (page == null) {
            activity.status.setText("Could not load. Check the connection and try again.");
            // The button is hidden when no page has loaded
            // yet (offset 0 or less) and kept after a later page fails.
            activity.loadMoreButton.setVisibility(activity.offset <= 0 ? View.GONE : View.VISIBLE);
          } else {
            // The activity's paging state is replaced with the page's own counters, which the
            // visibility check at the end compares.
            activity.offset = page.page;
            activity.line = page.pages;
            for (HistoryItem item : (ArrayList<HistoryItem>) page.items) {
              ViewGroup list = activity.list;
              int failedColor = activity.colorFailed;
              int statusColor;
              // "expired", "claimed" and any unknown status all share the pending colour.
              switch (item.status) {
                case "sent":
                  statusColor = activity.colorAccent;
                  break;
                case "delivered":
                  statusColor = activity.colorDelivered;
                  break;
                case "failed":
                  statusColor = failedColor;
                  break;
                default:
                  statusColor = activity.colorPending;
                  break;
              }
              String statusText;
              // Any status not listed, such as an empty one, is shown as "Waiting".
              switch (item.status) {
                case "expired":
                  statusText = "Not used (a provider sent it)";
                  break;
                case "failed":
                  statusText = "Failed";
                  break;
                case "delivered":
                  statusText = "Delivered";
                  break;
                case "sent":
                  statusText = "Sent, waiting for receipt";
                  break;
                case "claimed":
                  statusText = "Sending";
                  break;
                default:
                  statusText = "Waiting";
                  break;
              }
              LinearLayout row = new LinearLayout(activity);
              // 0 is a horizontal orientation, and gravity 16 centres the children vertically.
              row.setOrientation(LinearLayout.HORIZONTAL);
              row.setGravity(Gravity.CENTER_VERTICAL);
              View recipient = activity.makeLabel(item.to, 15.0F, activity.colorText, true);
              // Zero width with weight 1 lets the recipient fill the spare width, which pushes the
              // status label to the right edge.
              recipient.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
              row.addView(recipient);
              row.addView(activity.makeLabel(statusText, 12.0F, statusColor, true));
              String pickedUp = HistoryActivity.formatSeconds("picked up", item.pickupS);
              String sent = HistoryActivity.formatSeconds("sent +", item.sendS);
              // A null from formatSeconds drops that timing; otherwise the space after "+" is
              // removed.
              String sentText = sent != null ? sent.replace("+ ", "+") : null;
              String delivered = HistoryActivity.formatSeconds("delivered +", item.deliverS);
              String deliveredText = delivered != null ? delivered.replace("+ ", "+") : null;
              // Join only the timings that are known
              ArrayList<String> timings = new ArrayList<>();
              for (String part : new String[]{pickedUp, sentText, deliveredText}) {
                if (part != null) {
                  timings.add(part);
                }
              }
              // Only non-null parts are joined, e.g. with just pickedUp and deliveredText it holds
              // two parts and one separator; if all three are null it is "" and no timing label is
              // added.
              String timingLine = String.join("  \u00b7  ", timings);
              LinearLayout card = new LinearLayout(activity);
              card.setOrientation(LinearLayout.VERTICAL);
              card.setBackground(activity.roundedBackground(activity.colorSurface, 14, activity.colorBorder));
              card.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
              // The card is vertical and spans the full list width (-1) with its height wrapped
              // (-2).
              LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
              params.topMargin = activity.dp(8);
              card.setLayoutParams(params);
              card.addView(row);
              String askedBy = item.by;
              // An empty string also falls back to kind, because allMatch on an empty stream is
              // true.
              if (askedBy.chars().allMatch(ch -> Character.isWhitespace(ch) || Character.isSpaceChar(ch))) {
                askedBy = item.kind;
              }
              String createdAt = item.createdAt;
              try {
                // The text is parsed as an ISO date-time with offset and shown in the device's
                // time zone.
                createdAt = OffsetDateTime.parse(createdAt).atZoneSameInstant(ZoneId.systemDefault()).format(activity.timeFormat);
              } catch (Exception e) {
                // Keep the raw value when it cannot be parsed
              }
              String askedLine = "Asked by " + askedBy + "  \u00b7  " + createdAt;
              int mutedColor = activity.colorMuted;
              TextView askedLabel = activity.makeLabel(askedLine, 12.0F, mutedColor, false);
              askedLabel.setPadding(0, activity.dp(4), 0, 0);
              card.addView(askedLabel);
              if (timingLine.length() > 0) {
                card.addView(activity.makeLabel(timingLine, 12.0F, mutedColor, false));
              }
              String error = item.error;
              // The error line is added only for a non-empty error.
              if (error.length() > 0) {
                card.addView(activity.makeLabel(error, 12.0F, failedColor, false));
              }
              list.addView(card);
            }
            int total = page.total;
            String summary;
            if (total == 0) {
              summary = "No texts yet.";
            } else {
              // The count covers every card now in the list, including cards from earlier pages,
              // since the list is not cleared here; e.g. total 120 with 40 cards gives "120 texts
              // in all. Showing 40."
              summary = total + " texts in all. Showing " + activity.list.getChildCount() + ".";
            }
            activity.status.setText(summary);
            activity.loadMoreButton.setVisibility(activity.offset < activity.line ? View.VISIBLE : View.GONE);
          }
          return;
        }
    }
  }
}
