/*
 * Keeps a singleton over default shared preferences that offers hashed-key storage through static
 * getters and setters and refreshes an ad configuration from the network. Creating the instance
 * starts a background RcvThread at most once an hour. The thread parses numbered key=value lines
 * into plain preference keys and stores the fields of each ad entry. When the configuration
 * version grows, it also downloads each item's icon into preferences as a Base64 PNG. getInstance
 * must run before any static accessor, and again after dispose, because the accessors read
 * m_instance directly.
 */
package org.valrevo.app.untangle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class RemoteSettings {

    static public RemoteSettings getInstance(Context context) {
        // The first call's context supplies the preferences; later calls ignore their argument.
        if (m_instance==null)  {
            m_instance = new RemoteSettings( context);
        }

        return m_instance;
    }

    private RemoteSettings(Context context)  {
        m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        m_rcvThread=null;

        Date date = new Date();
        long timeDelta=1000 * 60 * 60;
        long lastDateInMillis = date.getTime();
        long lastGetConfig=m_preferences.getLong("LastGetConfig", 0);

        // The timestamp is written before the download starts, so a failed or partial download
        // still waits an hour before the next try.
        if (((lastDateInMillis - lastGetConfig) > timeDelta)) {

            m_preferences.edit().putLong("LastGetConfig", lastDateInMillis).apply();

            m_rcvThread = new RcvThread();
            m_rcvThread.start();
        }
    }


    static public boolean getBoolean(String key,  boolean defaultValue)
    {
        return m_instance.m_preferences.getBoolean(createKey(key), defaultValue);
    }

    static public int getInteger(String key, int defaultValue)
    {
        return m_instance.m_preferences.getInt(createKey(key), defaultValue);
    }

    static public long getLong(String key, long defaultValue)
    {
        return m_instance.m_preferences.getLong(createKey(key), defaultValue);
    }

    static public float getFloat(String key, float defaultValue)
    {
        return m_instance.m_preferences.getFloat(createKey(key), defaultValue);
    }

    static public String getString(String key, String defaultValue)
    {
        return m_instance.m_preferences.getString(createKey(key), defaultValue);
    }

    static public void putString(String key, String val)
    {
        m_instance.m_preferences.edit().putString(createKey(key), val).apply();
    }

    static public void putBoolean(String key, boolean val)
    {
        m_instance.m_preferences.edit().putBoolean(createKey(key), val).apply();
    }

    static public void putFloat(String key, float val)
    {
        m_instance.m_preferences.edit().putFloat(createKey(key), val).apply();
    }

    static public void putInteger(String key, int val)
    {
        m_instance.m_preferences.edit().putInt(createKey(key), val).apply();
    }

    static public void putLong(String key, long val)
    {
        m_instance.m_preferences.edit().putLong(createKey(key), val).apply();
    }

    static public boolean contains(String key) {
        return m_instance.m_preferences.contains(createKey(key));
    }

    static public void remove(String key) {
        m_instance.m_preferences.edit().remove(createKey(key)).apply();
    }

    /**
     * Every key passed through the statics is stored as "Val" plus its hex hash code, so "a" (hash
     * 97) becomes "Val61"; these never coincide with the plain AdServ_ and Ad_ keys the thread
     * writes.
     */
    static private String createKey(String key)
    {
        int hash=key.hashCode();
        return "Val"+ Integer.toHexString(hash);
    }


    /**
     * Interrupts any running download and drops the instance, so the next getInstance repeats the
     * hour check and may fetch again.
     */
    static public void dispose() {
        if (m_instance!=null) {
            if (m_instance.m_rcvThread!=null) {
                m_instance.m_rcvThread.interrupt();
            }
            m_instance=null;
        }
    }


    private final SharedPreferences m_preferences;

    private static RemoteSettings m_instance;

    private RcvThread m_rcvThread;

    /**
     * Returns 0 for text that is not a decimal int, so config lines with non-numeric keys match no
     * switch case.
     */
    static public int parseInt(String value) {
        int ret=0;
        try {
            ret=Integer.parseInt(value);
        } catch (NumberFormatException e) {
            ret=0;
        }
        return ret;
    }

    /**
     * Only the exact lowercase string "true" gives true; "True" or "1" give false.
     */
    static public boolean parseBoolean(String value) {
        return value.equals("true");
    }

    static public float parseFloat(String value) {
        float ret=0;
        try {
            ret=Float.parseFloat(value);
        } catch (NumberFormatException e) {
            ret=0;
        }
        return ret;
    }

    /**
     * An ad entry needs at least five ';'-separated fields of the form name|value; recognised
     * names are written under AdServ_<item>_ keys, where item is the entry's position among type-4
     * lines, and shorter entries write nothing.
     */
    private void parseItem(String itemInfo, int item) {
        String[] params=itemInfo.split(";");
        if (params.length>=5) {
            SharedPreferences.Editor editor=m_preferences.edit();
            for (String itemParam : params) {
                // The pipe is escaped because split takes a regular expression.
                String[] param=itemParam.split("\\|");
                if (param.length==2) {
                    if (param[0].equals("label"))  editor.putString("AdServ_"+item+"_icon", param[1]);
                    if (param[0].equals("icon_url"))  editor.putString("AdServ_"+item+"_icon_url", param[1]);
                    if (param[0].equals("icon_name"))  editor.putString("AdServ_"+item+"_icon_name", param[1]);
                    if (param[0].equals("bundle_id"))  editor.putString("AdServ_"+item+"_bundle_id", param[1]);
                }
            }
            editor.apply();
        }

    }


    class RcvThread extends Thread {
        public void run() {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                // The address can be overridden through the untangle.config.url system property.
                URL url = new URL(System.getProperty("untangle.config.url", "https://config.example/config/untangle_config.txt"));
                URLConnection connection = url.openConnection();
                connection.connect();
                try (InputStream input = new BufferedInputStream(url.openStream(),
                        8192)) {
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        outputStream.write(data, 0, count);
                    }
                }
            } catch (Exception e) {}

            // Download errors are swallowed, so parsing works on whatever bytes arrived; with
            // nothing received, version and icons stay 0.
            int version=0;
            int icons=0;
            if (outputStream.size() > 0) {
                String textSettings = "";

                try {
                    textSettings = outputStream.toString("UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                if (!textSettings.isEmpty()) {
                    // Windows line endings are normalised so that values do not keep a trailing
                    // carriage return.
                    textSettings = textSettings.replace("\r\n", "\n");
                    String[] textSettingsItems = textSettings.split("\n");

                    // Fewer than three lines counts as no configuration, yet the item count below
                    // is still written, as 0.
                    if (textSettingsItems.length>=3) {
                        // Each line has the form <numeric key>=<value>
                        for (String textSettingsItem : textSettingsItems) {
                            String[] keyValue = textSettingsItem.split("=");
                            // A value containing '=' splits into more than two parts, so that line
                            // is skipped.
                            if (keyValue.length == 2) {
                                switch (parseInt(keyValue[0])) {
                                    case 1:
                                        version = parseInt(keyValue[1]);
                                        break;
                                    case 2:
                                        m_preferences.edit().putInt("AdServ_Interval", parseInt(keyValue[1])).apply();
                                        break;
                                    case 3:
                                        m_preferences.edit().putBoolean("AdServ_Random", parseBoolean(keyValue[1])).apply();
                                        break;
                                    case 4:
                                        // icons numbers ad entries 0, 1, 2 in file order, and its
                                        // final value becomes AdServ_ItemCount.
                                        parseItem(keyValue[1], icons);
                                        icons++;
                                        break;
                                    case 5:
                                        m_preferences.edit().putInt("Ad_Type", parseInt(keyValue[1])).apply();
                                        break;
                                    case 6:
                                        m_preferences.edit().putInt("Ad_Intr_interval", parseInt(keyValue[1])).apply();
                                        break;
                                    case 7:
                                        m_preferences.edit().putInt("Ad_Intr_min_level", parseInt(keyValue[1])).apply();
                                        break;
                                }
                            }
                        }
                    }
                    m_preferences.edit().putInt("AdServ_ItemCount", icons).apply();
                }

            }

            int cVersion=m_preferences.getInt("AdServ_Version", -1);

            // Icons are fetched only when the config version exceeds the stored one; the stored
            // default of -1 means the first config carrying version 0 or higher triggers the
            // download.
            if (cVersion<version) {
                for (int i = 0; i < icons; i++) {
                    String url = m_preferences.getString("AdServ_" + i + "_icon_url", "");
                    String path = m_preferences.getString("AdServ_" + i + "_icon_name", "");
                    // Items without an icon address or icon name are skipped.
                    if ((url!=null)&&(path!=null)) {
                        if (!(url.isEmpty() || path.isEmpty())) {
                            Bitmap bitmap = getBitmapFromURL(url);
                            if (null != bitmap) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                byte[] imageBytes = baos.toByteArray();
                                String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                                // The item's icon_name itself is used as the preference key, with
                                // the Base64 PNG as its value.
                                m_preferences.edit().putString(path, encodedImage).apply();
                            }
                        }
                    }
                }

                // The new version is saved even if some icons failed, so those icons are not
                // fetched again until the version rises.
                m_preferences.edit().putInt("AdServ_Version", version).apply();
            }
        }

        /**
         * Returns null on an IOException, and also when BitmapFactory cannot decode the stream.
         */
        public Bitmap getBitmapFromURL(String src) {
            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (IOException e) {
                return null;
            }
        }
    }

    private enum DownloadType {
        Settings,
        Bitmap,
    }

    private class Param {
        public Param(String url, DownloadType type, String key) {
            this.url=url;
            this.type=type;
            this.key=key;
        }

        String url;
        DownloadType type;
        String key;
    }



}
