/*
 * Collects agent settings from managed app restrictions, or failing that from a properties file on
 * external storage, plus one-shot values from launch intent extras, and pushes them into the
 * native layer through GetscreenJNI. start registers a receiver for restriction changes and loads
 * settings. reloadConfig tries restrictions first and reads a file only when no recognised
 * restriction key was found. apply writes each specified setting to the native side, skipping
 * values the native side already holds, then sends a local "DO-REFRESH" broadcast. All state lives
 * in the single shared instance returned by getInstance.
 */
package me.getscreen.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigManager {
	private static final String INTENT_EXTRA_SERVER = "Server";
	private static final String INTENT_EXTRA_LOGIN = "Login";
	/**
	 * "Register" is accepted as an alias extra that fills the same login value as "Login".
	 */
	private static final String INTENT_EXTRA_LOGIN_ALT = "Register";
	private static final String INTENT_EXTRA_CONFIG = "Config";
	public static final String INTENT_EXTRA_HIDE = "HIDE";

	/**
	 * Keys are compared case-insensitively in both sources, so "server" or "SERVER" match. Each
	 * _ALT name is an alias that fills the same field as its primary key.
	 */
	private static final String CONFIG_SERVER = "Server";
	private static final String CONFIG_LOGIN = "Login";
	private static final String CONFIG_LOGIN_ALT = "email";
	private static final String CONFIG_DEVICE_NAME = "DeviceName";
	private static final String CONFIG_DEVICE_NAME_ALT = "name";
	private static final String CONFIG_CONTROL = "Control";
	private static final String CONFIG_FAST_ACCESS = "FastAccess";
	private static final String CONFIG_FAST_ACCESS_ALT = "fast_access";
	private static final String CONFIG_FILE_TRANSFER = "FileTransfer";
	private static final String CONFIG_FILE_TRANSFER_ALT = "file_transfer";
	private static final String CONFIG_CONFIRMATION = "Confirmation";
	/**
	 * Inverted alias: disable_confirmation=true stores Confirmation as false.
	 */
	private static final String CONFIG_CONFIRMATION_DISABLE_ALT = "disable_confirmation";
	private static final String CONFIG_CONFIG = "Config";

	/**
	 * volatile is what makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile ConfigManager mInstance;
	/**
	 * Filled on the first file reload and reused afterwards. Paths are tried in order, and the
	 * first file that loads wins.
	 */
	private final List<String> mLookupPaths = new ArrayList<>();
	private final IntentFilter mRestrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
	/**
	 * True only when at least one recognised restriction key was present.
	 */
	private boolean mAppConfig;
	/**
	 * Path of the file that supplied the settings; non-null means file config is active.
	 */
	private String mPath;
	/**
	 * Set by any HIDE extra; no code here clears it.
	 */
	private boolean mIntentHidden;
	/**
	 * Intent values wait here until apply consumes them, and apply uses them only when no
	 * restriction or file config is active.
	 */
	private String mIntentServer;
	private String mIntentLogin;
	private String mIntentConfig;
	private String mServer;
	private String mLogin;
	private String mDeviceName;
	/**
	 * Boxed so that null means unspecified, in which case apply leaves the native setting
	 * unchanged.
	 */
	private Boolean mControl;
	private Boolean mFastAccess;
	private Boolean mFileTransfer;
	private Boolean mConfirmation;
	private String mConfigCommand;

	public static ConfigManager getInstance() {
		if (mInstance == null) {
			synchronized (ConfigManager.class) {
				if (mInstance == null) {
					mInstance = new ConfigManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Restrictions take precedence: the file is read only when reloadAppConfig found no recognised
	 * key.
	 */
	public void reloadConfig(Context context) {
		if (!reloadAppConfig(context)) {
			reloadFileConfig(context);
		}
	}

	/**
	 * With a null context no receiver is registered and no restrictions can be read. initServer is
	 * called only when the loaded source set a server.
	 */
	public void start(Context context) {
		if (context != null) {
			context.registerReceiver(mRestrictionsReceiver, mRestrictionsFilter);
		}
		reloadConfig(context);
		if (mServer != null) {
			GetscreenJNI.initServer(mServer);
		}
	}

	/**
	 * Must follow start with the same context, since Android throws when unregistering a receiver
	 * that was never registered.
	 */
	public void stop(Context context) {
		if (context != null) {
			context.unregisterReceiver(mRestrictionsReceiver);
		}
	}

	/**
	 * Logs "name = 'value'", or "name = unspecified" for null.
	 */
	private void printSettings(String setting, Object value) {
		if (value != null) {
			GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("%s = '%s'", setting, value));
		} else {
			GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("%s = unspecified", setting));
		}
	}

	/**
	 * Mirrors apply's choice of source: it prints the loaded settings when restrictions or a file
	 * are active, otherwise only the pending intent values.
	 */
	public void printSettings() {
		for (String lookupPath : mLookupPaths) {
			GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("lookup for '%s'", lookupPath));
		}
		if (isAppConfig() || isFileConfig()) {
			if (isAppConfig()) {
				GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", "AppConfig is used");
			}
			if (isFileConfig()) {
				GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("loaded from '%s'", mPath));
			}
			printSettings(CONFIG_SERVER, mServer);
			printSettings(CONFIG_LOGIN, mLogin);
			printSettings(CONFIG_DEVICE_NAME, mDeviceName);
			printSettings(CONFIG_CONTROL, mControl);
			printSettings(CONFIG_FAST_ACCESS, mFastAccess);
			printSettings(CONFIG_FILE_TRANSFER, mFileTransfer);
			printSettings(CONFIG_CONFIRMATION, mConfirmation);
			printSettings(CONFIG_CONFIG, mConfigCommand);
		} else {
			GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", "external config is not used");
			if (mIntentServer != null) {
				GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("Intent: %s = '%s'", INTENT_EXTRA_SERVER, mIntentServer));
			}
			if (mIntentLogin != null) {
				GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("Intent: %s = '%s'", INTENT_EXTRA_LOGIN, mIntentLogin));
			}
			if (mIntentConfig != null) {
				GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("Intent: %s = '%s'", INTENT_EXTRA_CONFIG, mIntentConfig));
			}
		}
	}

	/**
	 * Settings from restrictions or the file are re-applied on every call. Intent values are
	 * applied once and then cleared.
	 */
	public void apply(Context context) {
		if (isAppConfig() || isFileConfig()) {
			if (mServer != null) applyServer(mServer);
			if (mLogin != null) applyLogin(mLogin);
			if (mDeviceName != null) applyName(mDeviceName);
			// Control is the opposite of the native only-view flag, so Control=false calls
			// setOnlyView(true).
			if (mControl != null) applyOnlyView(!mControl);
			if (mFastAccess != null) applyFastAccess(mFastAccess);
			if (mFileTransfer != null) applyFileTransfer(mFileTransfer);
			if (mConfirmation != null) applyConfirmation(mConfirmation);
			if (mConfigCommand != null) applyConfig(mConfigCommand);
		} else {
			if (mIntentServer != null) {
				applyServer(mIntentServer);
				// Clearing the value stops a later apply from repeating a login or server change
				// that was requested only once.
				mIntentServer = null;
			}
			if (mIntentLogin != null) {
				applyLogin(mIntentLogin);
				mIntentLogin = null;
			}
			if (mIntentConfig != null) {
			    applyConfig(mIntentConfig);
			    mIntentConfig = null;
            }
		}

		// The refresh broadcast is sent even when no setting changed.
		if (context != null) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DO-REFRESH"));
		}
	}

	public boolean isHidden() {
		return mIntentHidden;
	}

	public Boolean isControl() {
		return mControl;
	}

	private boolean isAppConfig() {
		return mAppConfig;
	}

	private boolean isFileConfig() {
		return mPath != null;
	}

	/**
	 * An empty string counts as no server.
	 */
	public boolean isHasServer() {
		return mServer != null && !mServer.equals("");
	}

	public boolean isHasLogin() {
		return mLogin != null && !mLogin.equals("");
	}

	public boolean isHasDeviceName() { return mDeviceName != null && !mDeviceName.equals(""); };

	public boolean isHasControl() {
		return mControl != null;
	}

	public boolean isHasFastAccess() {
		return mFastAccess != null;
	}

	public boolean isHasFileTransfer() {
		return mFileTransfer != null;
	}

	public boolean isHasConfirmation() {
		return mConfirmation != null;
	}

	/**
	 * Compares with the current native server, so re-applying the same value does not call
	 * changeServer again.
	 */
	private void applyServer(String server) {
		if (server != null) {
			if (!server.equals(GetscreenJNI.getServer())) {
				GetscreenJNI.changeServer(server);
				GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("set server to '%s'", server));
			}
		}
	}

	private void applyLogin(String login) {
		if (login != null) {
			if (!login.equals(GetscreenJNI.getLogin())) {
				GetscreenJNI.login(login);
				GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("login to '%s'", login));
			}
		}
	}

	private void applyName(String name) {
		if (name != null) {
			if (!name.equals(GetscreenJNI.getName())) {
				GetscreenJNI.setName(name);
				GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("set device name to '%s'", name));
			}
		}
	}

	private void applyOnlyView(boolean onlyView) {
		if (GetscreenJNI.isOnlyView() != onlyView) {
			GetscreenJNI.setOnlyView(onlyView);
			GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("set control to '%s'", onlyView ? "false" : "true"));
		}
	}

	private void applyFastAccess(boolean fastAccess) {
		// Fast access maps onto the native one-time flag.
		if (GetscreenJNI.isOneTime() != fastAccess) {
			GetscreenJNI.setOneTime(fastAccess);
			GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("set fast access to '%s'", fastAccess ? "true" : "false"));
		}
	}

	private void applyFileTransfer(boolean fileTransfer) {
		if (GetscreenJNI.isFileDownload() != fileTransfer) {
			GetscreenJNI.setFileDownload(fileTransfer);
			GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("set file transfer to '%s'", fileTransfer ? "true" : "false"));
		}
	}

	private void applyConfirmation(boolean confirmation) {
		if (GetscreenJNI.isConfirmation() != confirmation) {
			GetscreenJNI.setConfirmation(confirmation);
			GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("set confirmation to '%s'", confirmation ? "true" : "false"));
		}
	}

	/**
	 * There is no comparison with current state here, so each apply passes the command to
	 * parseConfig again.
	 */
	private void applyConfig(String config) {
        if (config != null) {
            GetscreenJNI.parseConfig(config);
            GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "ConfigManager", String.format("config '%s' applied", config));
        }
    }

	/**
	 * Clears every setting first, so a key removed from the restrictions no longer keeps its old
	 * value. Returns false when there is no context, manager or bundle, which lets reloadConfig
	 * fall back to the file.
	 */
	private boolean reloadAppConfig(Context context) {
		mAppConfig = false;
		mServer = null;
		mLogin = null;
		mDeviceName = null;
		mControl = null;
		mFastAccess = null;
		mFileTransfer = null;
		mConfirmation = null;
		mConfigCommand = null;

		if (context == null) return false;

		RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
		if (manager == null) return false;

		Bundle config = manager.getApplicationRestrictions();
		if (config == null) return false;

		// Only recognised keys set mAppConfig, so a bundle holding only unknown keys still falls
		// back to the file. When a key and its alias are both present, whichever comes later in
		// the bundle's key order wins.
		for (String key : config.keySet()) {
			if (key.compareToIgnoreCase(CONFIG_SERVER) == 0) {
				mServer = config.getString(key);
				mAppConfig = true;
			} else if (key.compareToIgnoreCase(CONFIG_LOGIN) == 0 || key.compareToIgnoreCase(CONFIG_LOGIN_ALT) == 0) {
				mLogin = config.getString(key);
				mAppConfig = true;
			} else if (key.compareToIgnoreCase(CONFIG_DEVICE_NAME) == 0 || key.compareToIgnoreCase(CONFIG_DEVICE_NAME_ALT) == 0) {
				mDeviceName = config.getString(key);
				mAppConfig = true;
        	} else if (key.compareToIgnoreCase(CONFIG_CONTROL) == 0) {
				// Bundle.getBoolean yields false when the value is missing or not a boolean.
				mControl = config.getBoolean(key);
				mAppConfig = true;
			} else if (key.compareToIgnoreCase(CONFIG_FAST_ACCESS) == 0 || key.compareToIgnoreCase(CONFIG_FAST_ACCESS_ALT) == 0) {
				mFastAccess = config.getBoolean(key);
				mAppConfig = true;
			} else if (key.compareToIgnoreCase(CONFIG_FILE_TRANSFER) == 0 || key.compareToIgnoreCase(CONFIG_FILE_TRANSFER_ALT) == 0) {
				mFileTransfer = config.getBoolean(key);
				mAppConfig = true;
			} else if (key.compareToIgnoreCase(CONFIG_CONFIRMATION) == 0) {
				mConfirmation = config.getBoolean(key);
				mAppConfig = true;
			}
			else if (key.compareToIgnoreCase(CONFIG_CONFIRMATION_DISABLE_ALT) == 0) {
				mConfirmation = !config.getBoolean(key);
				mAppConfig = true;
			}
		}

		return mAppConfig;
	}

	/**
	 * HIDE counts by presence alone, and its value is ignored. Other recognised extras overwrite
	 * any earlier pending value.
	 */
	public void parseIntent(Context context, Intent intent) {
		if (intent == null) return;

		Bundle config = intent.getExtras();
		if (config == null) return;

		for (String key : config.keySet()) {
			if (key.compareToIgnoreCase(INTENT_EXTRA_HIDE) == 0) {
				mIntentHidden = true;
			} else if (key.compareToIgnoreCase(INTENT_EXTRA_SERVER) == 0) {
				mIntentServer = config.getString(key);
			} else if (key.compareToIgnoreCase(INTENT_EXTRA_LOGIN) == 0 || key.compareToIgnoreCase(INTENT_EXTRA_LOGIN_ALT) == 0) {
				mIntentLogin = config.getString(key);
			}	else if (key.compareToIgnoreCase(INTENT_EXTRA_CONFIG) == 0) {
                mIntentConfig = config.getString(key);
            }
		}

		// Values are applied at once only when the native status has reached APP_STATUS_CONNECT.
		// Otherwise they stay pending for a later apply call.
		if (GetscreenJNI.getStatus() >= GetscreenJNI.APP_STATUS_CONNECT) apply(context);
	}

	/**
	 * Unlike reloadAppConfig, this also resets mPath, so a missing file leaves file config
	 * inactive. The lookup list is the shared storage root's Getscreen/config.properties, then
	 * config.properties in the app's external files directory when one exists.
	 */
	private void reloadFileConfig(Context context) {
		mAppConfig = false;
		mPath = null;
		mServer = null;
		mLogin = null;
		mDeviceName = null;
		mControl = null;
		mFastAccess = null;
		mFileTransfer = null;
		mConfirmation = null;
		mConfigCommand = null;

		try {
			if (mLookupPaths.size() == 0) {
				String extStoreRoot = Environment.getExternalStorageDirectory().getPath();
				mLookupPaths.add(extStoreRoot + File.separatorChar + "Getscreen/config.properties");

				File extFilesDir = context.getExternalFilesDir(null);
				if (extFilesDir != null) {
					String extFilesRoot = extFilesDir.getPath();
					mLookupPaths.add(extFilesRoot + File.separatorChar + "config.properties");
				}
			}

			for (String lookupPath : mLookupPaths) {
				// Stops at the first file that loads. Later files are not merged in.
				if (reloadFileConfig(new File(lookupPath))) break;
			}
		} catch (Exception e) {
			// ignore exception
		}
	}

	/**
	 * Returns true only when the file exists, is a regular file and loads without error. A load
	 * failure returns false before any field is set, so the caller moves on to the next path.
	 */
	private boolean reloadFileConfig(File config) {
		if (config == null) return false;

		if (config.exists() && config.isFile()) {
			try (FileInputStream input = new FileInputStream(config)) {
				Properties properties = new Properties();
				properties.load(input);

				for (Object ko : properties.keySet()) {
					String key = ko.toString();
					if (key.compareToIgnoreCase(CONFIG_SERVER) == 0) {
						mServer = properties.getProperty(key);
					} else if (key.compareToIgnoreCase(CONFIG_LOGIN) == 0 || key.compareToIgnoreCase(CONFIG_LOGIN_ALT) == 0) {
						mLogin = properties.getProperty(key);
					} else if (key.compareToIgnoreCase(CONFIG_DEVICE_NAME) == 0 || key.compareToIgnoreCase(CONFIG_DEVICE_NAME_ALT) == 0) {
						mDeviceName = properties.getProperty(key);
					} else if (key.compareToIgnoreCase(CONFIG_CONTROL) == 0) {
						// Boolean.valueOf accepts only "true" in any case: "TRUE" gives true,
						// while "1" or "yes" give false.
						mControl = Boolean.valueOf(properties.getProperty(key));
					} else if (key.compareToIgnoreCase(CONFIG_FAST_ACCESS) == 0 || key.compareToIgnoreCase(CONFIG_FAST_ACCESS_ALT) == 0) {
						mFastAccess = Boolean.valueOf(properties.getProperty(key));
					} else if (key.compareToIgnoreCase(CONFIG_FILE_TRANSFER) == 0 || key.compareToIgnoreCase(CONFIG_FILE_TRANSFER_ALT) == 0) {
						mFileTransfer = Boolean.valueOf(properties.getProperty(key));
					} else if (key.compareToIgnoreCase(CONFIG_CONFIRMATION) == 0) {
						mConfirmation = Boolean.valueOf(properties.getProperty(key));
					} else if (key.compareToIgnoreCase(CONFIG_CONFIRMATION_DISABLE_ALT) == 0) {
						// Inverted like the restriction alias: disable_confirmation=true stores
						// Confirmation=false.
						mConfirmation = !Boolean.parseBoolean(properties.getProperty(key));
					} else if (key.compareToIgnoreCase(CONFIG_CONFIG) == 0) {
						mConfigCommand = properties.getProperty(key);
					}
				}

				// Recording the path here is what marks file config as active for apply and
				// printSettings.
				mPath = config.getPath();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Only reloads the fields. The new values reach the native layer at the next apply call.
	 */
	private final BroadcastReceiver mRestrictionsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConfigManager.getInstance().reloadConfig(context);
		}
	};
}
