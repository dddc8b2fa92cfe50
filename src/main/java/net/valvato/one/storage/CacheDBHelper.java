/*
 * Key-value cache kept in the "cache" table of the shared SQLite database. getValue and save are
 * the only methods that touch the database, and both hold the same lock. The typed getters and
 * setters build on them with fixed key strings, turning objects into strings through
 * Tools.Serialize and back through Tools.Deserialize. Database.createDB must have run before any
 * read or write, because each one goes through Database.getDatabase.
 */
package net.valvato.one.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.valvato.framework.tools.Tools;
import net.valvato.one.model.dz.CheckModel;
import net.valvato.one.model.dz.LoginModel;

public class CacheDBHelper
{

    public static final String KEY_VALUE = "value";
    public static final String KEY_EXPIRED = "expired";
    public static final String TABLE_NAME = "cache";
    public static final String KEY_KEY = "key";

    // 当前缓存是共享的
    private static CacheDBHelper dbObj;
    /**
     * Monitor held by getValue and save, so reads and writes made through this instance do not
     * interleave.
     */
    private byte[] lock = new byte[1];

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static CacheDBHelper getInstance()
    {
        if (dbObj == null)
            dbObj = new CacheDBHelper();
        return dbObj;
    }

    private CacheDBHelper()
    {
    }

    public boolean deleteValue(String key)
    {
        return true;
    }

    public CheckModel getCheckModel()
    {
        String model = getValue("check_model");
        if (model != null)
        {
            return (CheckModel) Tools.Deserialize(model);
        }
        return null;
    }

    public LoginModel getLoginUser()
    {
        String model = getValue("login_user_info");
        if (model != null)
        {
            return (LoginModel) Tools.Deserialize(model);
        }
        return null;
    }

    /**
     * A missing key gives 1. A stored value is parsed as an int, so a non-numeric string would
     * throw NumberFormatException.
     */
    public int getNoticeCheck()
    {
        String str = getValue("notice_check");
        int check = 0;
        if (str == null)
        {
            check = 1;
        } else
        {
            check = Integer.parseInt(str);
        }
        return check;
    }

    /**
     * A missing key gives 1, and a stored -1 is read back as 0. For example, savePicMod(-1)
     * followed by getPicMod() returns 0.
     */
    public int getPicMod()
    {
        String mstr = getValue("is_auto_pic");
        int mod = 0;
        if (mstr == null)
        {
            mod = 1;
        } else
        {
            mod = Integer.parseInt(mstr);
        }
        if (mod == -1)
        {
            mod = 0;
        }
        return mod;
    }

    /**
     * Reads the key with a "toptid_" prefix, so key "12" reads "toptid_12". It returns an empty
     * list instead of null when nothing is stored.
     */
    public ArrayList<Integer> getTopTid(String key)
    {
        ArrayList<Integer> tids = null;
        String content = getValue("toptid_" + key);
        if (content != null)
        {
            tids = (ArrayList<Integer>) Tools.Deserialize(content);
        } else
            tids = new ArrayList<Integer>();
        return tids;
    }

    private final String[] columns = {
        KEY_VALUE
    };

    /**
     * Runs a distinct query on the key with a limit of one row and returns the first column, or
     * null when no row matches. The cursor is closed before returning.
     */
    public String getValue(String key)
    {

        synchronized (lock)
        {
            Cursor c = Database.getDatabase().query(true, TABLE_NAME, columns, KEY_KEY + "=?", new String[] {
                key
            }, null, null, null, "1");
            String result = null;
            if (c.moveToFirst())
            {
                result = c.getString(0);
            }
            c.close();
            return result;
        }
    }

    /**
     * replace removes any row that has the same primary key and then inserts, so saving an
     * existing key overwrites it. The result is true only when the returned row id is positive,
     * and replace returns -1 on failure.
     */
    public boolean save(String key, String value)
    {
        synchronized (lock)
        {
            ContentValues values = new ContentValues();
            values.put(KEY_KEY, key);
            values.put(KEY_VALUE, value);
            return Database.getDatabase().replace(CacheDBHelper.TABLE_NAME, null, values) > 0;
        }
    }

    /**
     * A null model, or a model that serializes to null, is skipped without any write.
     */
    public void saveCheckModel(CheckModel model)
    {
        if (model != null)
        {
            String content = Tools.Serialize(model);
            if (content != null)
            {
                this.save("check_model", content);
            }
        }
    }

    public void saveLoginUser(LoginModel model)
    {
        if (model != null)
        {
            String content = Tools.Serialize(model);
            if (content != null)
            {
                this.save("login_user_info", content);
            }
        }
    }

    public boolean saveNoticeCheck(int check)
    {
        // Stored as a decimal string so that getNoticeCheck can parse it back.
        return this.save("notice_check", "" + check);
    }

    public boolean savePicMod(int mod)
    {
        return this.save("is_auto_pic", "" + mod);
    }

    /**
     * An empty list is not written, so a list stored earlier stays in place. tids must not be
     * null, since size() is called on it.
     */
    public void saveTopTid(String key, ArrayList<Integer> tids)
    {
        if (tids.size() > 0)
        {
            String content = Tools.Serialize(tids);
            if (content != null)
            {
                this.save("toptid_" + key, content);
            }
        }
    }
}
