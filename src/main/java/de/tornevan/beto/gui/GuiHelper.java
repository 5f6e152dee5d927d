/*
 * Static helpers for user feedback on Android: snackbars or toasts, modal alert dialogs, a loading
 * dialog around background work, and a network check. Each alert dialog is configured on the
 * caller's thread but created and shown through runOnUiThread. Each is skipped when the activity
 * is finishing. Dialog callbacks receive the dialogId the caller passed in, which lets one
 * callback object tell several dialogs apart.
 */
package de.tornevan.beto.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.dialog.CancelableDialogCallback;
import de.tornevan.beto.gui.dialog.InputDialogCallback;
import de.tornevan.beto.gui.dialog.ListDialogCallback;
import de.tornevan.beto.gui.dialog.TwoButtonDialogCallback;

public class GuiHelper {

	/**
	 * On API 21 and above a long Snackbar is shown on the view; older versions fall back to a long
	 * Toast on the view's context.
	 */
	public static void snack(View view, String message) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
		else Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Posts the toast to the UI thread, so it can be requested from any thread that holds the
	 * activity.
	 */
	public static void toast(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Every dialog helper below ends here, so builder.create() and show() run on the UI thread
	 * whatever thread configured the builder.
	 */
	private static void showDialogOnUIThread(Activity activity, final AlertDialog.Builder builder) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Non-cancelable dialog with a single OK button that only closes it.
	 */
	public static void showMessageDialog(final Activity activity, final String message) {
		if (!activity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message).setCancelable(false);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
//                    do nothing
				}
			});
			showDialogOnUIThread(activity, builder);
		}
	}

	/**
	 * Like showMessageDialog plus a second button that stores the flag; the flag is read once when
	 * this method is called, not when the dialog appears.
	 */
	public static void showMessageDialogWithFlag(final Activity activity, final String message, final String flagKey) {
		// The flag under this key is set only by the "don't show" button, after which this
		// message never appears again for that key.
		if (!activity.isFinishing() && !StorageHelper.getFlag(activity, flagKey)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message).setCancelable(false);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
//                    do nothing
				}
			});
			builder.setNegativeButton(R.string.button_dont_show, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					StorageHelper.saveFlag(activity, true, flagKey);
				}
			});
			showDialogOnUIThread(activity, builder);
		}
	}

	/**
	 * The positive button, labelled by the caller's string resource, reports dialogId to the
	 * callback; Cancel only closes the dialog, so the callback never hears of it.
	 */
	public static void showCancelableDialog(final Activity activity, final String message, final int positiveStringId,
	                                        final CancelableDialogCallback callback, final int dialogId) {
		if (!activity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message).setCancelable(false);
			builder.setPositiveButton(positiveStringId, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					callback.onPositiveButtonClicked(dialogId);
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
//					do nothing
				}
			});
			showDialogOnUIThread(activity, builder);
		}
	}

	/**
	 * Both buttons carry caller-supplied labels and each reports dialogId to its own callback
	 * method; since the dialog is not cancelable, the back key cannot close it without a button.
	 */
	public static void showTwoButtonDialog(final Activity activity, final String message, final int positiveStringId,
								   final int negativeStringId, final TwoButtonDialogCallback callback, final int dialogId) {
		if (!activity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message).setCancelable(false);
			builder.setPositiveButton(positiveStringId, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					callback.onPositiveButtonClicked(dialogId);
				}
			});
			builder.setNegativeButton(negativeStringId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onNegativeButtonClicked(dialogId);
				}
			});
			showDialogOnUIThread(activity, builder);
		}
	}

	/**
	 * Tapping an item passes dialogId and the item's index in items, for example 0 for the first;
	 * this dialog stays cancelable, so closing it with back calls nothing.
	 */
	public static void showListDialog(final Activity activity, final String title, final String[] items,
	                                  final ListDialogCallback callback, final int dialogId) {
		if (!activity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onDialogListItemClicked(dialogId, which);
				}
			});
			showDialogOnUIThread(activity, builder);
		}
	}

	/**
	 * The field starts lines rows tall, grows to at most maxLines and aligns text to the top; OK
	 * passes the typed text with dialogId, while Cancel or back passes nothing.
	 */
	public static void showInputDialog(final Activity activity, final String title,
	                                   final InputDialogCallback callback, final int dialogId,
	                                   final int lines, final int maxLines) {
		if (!activity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			final EditText input = new EditText(activity);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			input.setLines(lines);
			input.setMaxLines(maxLines);
			input.setGravity(Gravity.TOP);
			builder.setView(input);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onTextSubmit(dialogId, input.getText().toString());
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//do nothing
				}
			});
			showDialogOnUIThread(activity, builder);
		}
	}

	/**
	 * Default size: five visible lines, growing to at most ten.
	 */
	public static void showInputDialog(final Activity activity, final String title,
	                                   final InputDialogCallback callback, final int dialogId) {
		GuiHelper.showInputDialog(activity, title, callback, dialogId, 5, 10);
	}

	/**
	 * The loading dialog is shown directly on the caller's thread, so this is meant to be called
	 * from the UI thread; the work runs on a new thread, and the dialog is dismissed once
	 * runnable.run() returns.
	 */
	public static void handleLoadingTask(final Activity activity, final Runnable runnable) {
		final ProgressDialog progress = GuiHelper.showLoadingDialog(activity);
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runnable.run();
				progress.dismiss();
			}
		});
		backgroundThread.start();
	}

	/**
	 * Indeterminate spinner with the loading title and please-wait message, returned so the caller
	 * can dismiss it.
	 */
	public static ProgressDialog showLoadingDialog(Activity activity) {
		return ProgressDialog.show(activity, activity.getString(R.string.dialog_loading),
				activity.getString(R.string.dialog_please_wait), true);
	}

	/**
	 * With no active network the result is null and so false; otherwise it is whether that network
	 * is connected.
	 */
	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
