/*
 * Three-column province, city and district picker backed by a SQLite file copied from a raw
 * resource. The constructor copies the database and wires the three PickListViews. show loads
 * provinces once, and a province pick reloads cities and empties districts. A city pick loads
 * districts, and a district pick reports all three selections through Callback. Each query opens
 * and closes its own database connection.
 */
package com.obvador.tianyuan.dialog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.utils.FileHelper;
import com.obvador.tianyuan.view.PickListView;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CityareaDialog extends PageDialog {

    /**
     * Path of the copied database file; copyDatabase sets it and every query reads it.
     */
    String database_path;
    int version = 1;
    Callback callback;
    /**
     * provdata stays null until the first show, which is how show knows to load provinces only
     * once.
     */
    List<PickerOption> provdata = null;
    List<PickerOption> citydata = null;
    List<PickerOption> zonedata = null;
    PickListView provlist;
    PickListView citylist;
    PickListView zonelist;
    PickerOption selectProv;
    PickerOption selectCity;
    PickerOption selectZone;

    public interface Callback {
        void onZonePicked(PickerOption province, PickerOption city, PickerOption zone);
    }

    /**
     * Orders options by key length first and then by string, so numeric keys sort numerically. "9"
     * comes before "10", whereas a plain string compare would put "10" first.
     */
    class OptionSorter implements Comparator<PickerOption> {
        public int compare(PickerOption lhs, PickerOption rhs) {
            int len1 = lhs.pickerKey.length();
            int len2 = rhs.pickerKey.length();
            return len1 != len2 ? len1 - len2 : lhs.pickerKey.compareTo(rhs.pickerKey);
        }
    }

    public CityareaDialog(PageSingle pageToken) {
        super(pageToken);
        // The copy must run before any query because it sets database_path; it runs again on every
        // construction.
        copyDatabase();
        setCloseTouchOutSide(true);
        setContentView(R.layout.dialog_cityarea);
        provlist = (PickListView) findViewById(R.id.provlist);
        citylist = (PickListView) findViewById(R.id.citylist);
        zonelist = (PickListView) findViewById(R.id.zonelist);
        provlist.setOnPickChangeListener(new PickListView.OnPickChangeListener(){

            public void onPickChange(int index) {
                onProvChanged(index);
            }});
        citylist.setOnPickChangeListener(new PickListView.OnPickChangeListener(){

            public void onPickChange(int index) {
                onCityChanged(index);
            }});
        zonelist.setOnPickChangeListener(new PickListView.OnPickChangeListener(){

            public void onPickChange(int index) {
                onZoneChanged(index);
            }});
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getDefaultLayoutGravity() {
        return Gravity.BOTTOM;
    }

    private List<PickerOption> getProvlist() {
        List<PickerOption> list = new ArrayList<PickerOption>();
        try {
            // Any failure while opening or querying is printed, and the method returns whatever
            // rows were collected, possibly none.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database_path, null);
            String sql = "SELECT rowid,ProName FROM T_Province";
            Cursor cursor = db.rawQuery(sql, null);
            while(cursor.moveToNext()) {
                // Rows with rowid 32, 33 and 34 are left out; every other row becomes a key and
                // name option.
                if(cursor.getString(0).equals("32") || cursor.getString(0).equals("33") ||
                    cursor.getString(0).equals("34")) {} else
                list.add(new PickerOption(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
            db.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        Collections.sort(list, new OptionSorter());
        return list;
    }

    private List<PickerOption> getCitylist(String provid) {
        List<PickerOption> list = new ArrayList<PickerOption>();
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database_path, null);
            // The province key is bound as a parameter, so it is passed as a value rather than
            // spliced into the SQL text.
            String sql = "SELECT rowid,CityName FROM T_City WHERE ProID=?";
            Cursor cursor = db.rawQuery(sql, new String[]{provid});
            while(cursor.moveToNext()) {
                list.add(new PickerOption(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
            db.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        Collections.sort(list, new OptionSorter());
        return list;
    }

    private List<PickerOption> getZonelist(String cityid) {
        List<PickerOption> list = new ArrayList<PickerOption>();
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database_path, null);
            String sql = "SELECT rowid,ZoneName FROM T_Zone WHERE CityID=?";
            Cursor cursor = db.rawQuery(sql, new String[]{cityid});
            while(cursor.moveToNext()) {
                list.add(new PickerOption(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
            db.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        Collections.sort(list, new OptionSorter());
        return list;
    }

    /**
     * The city column is reloaded here. The zone column and selectCity stay empty until a city
     * is picked.
     */
    private void onProvChanged(int index) {
        // The district column gets an empty adapter before the new cities load, so districts from
        // the previous province never appear beside them.
        selectProv = provdata.get(index);
        selectCity = null;
        selectZone = null;
        zonedata = new ArrayList<PickerOption>();
        LayoutInflater inflater = getLayoutInflater();
        zonelist.setAdapter(new PickerAdapter(inflater, zonedata));
        String rowid = selectProv.pickerKey;
        citydata = getCitylist(rowid);
        PickerAdapter adapter = new PickerAdapter(inflater, citydata);
        citylist.setAdapter(adapter);
    }

    private void onCityChanged(int index) {
        // Picking a city does not clear selectZone; the callback still fires only on a district
        // pick.
        selectCity = citydata.get(index);
        String rowid = selectCity.pickerKey;
        zonedata = getZonelist(rowid);
        LayoutInflater inflater = getLayoutInflater();
        PickerAdapter adapter = new PickerAdapter(inflater, zonedata);
        zonelist.setAdapter(adapter);
    }

    private void onZoneChanged(int index) {
        // The index refers to the list currently shown, so zonedata must match the zone adapter;
        // both are always replaced together.
        selectZone = zonedata.get(index);
        if(callback != null) {
            callback.onZonePicked(selectProv, selectCity, selectZone);
        }
    }

    /**
     * Any failure is only printed, so the dialog still opens, but its lists may then come back
     * empty.
     */
    private void copyDatabase() {
        try {
            String abspath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String mPackage = getContext().getPackageName();
            // The path is <external storage>/tianyuan/<package name>/city_zone.db, for example
            // …/tianyuan/com.obvador.tianyuan/city_zone.db.
            database_path  = MessageFormat.format("{0}/{1}/{2}/city_zone.db", abspath, "tianyuan", mPackage);
            InputStream inputStream = getResources().openRawResource(R.raw.city_zone);
            FileHelper.writeToFile(database_path, inputStream);
            inputStream.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        // Provinces load lazily on the first show and are kept, so later shows reuse the same
        // province adapter.
        if(provdata == null) {
            provdata = getProvlist();
            LayoutInflater inflater = getLayoutInflater();
            PickerAdapter adapter = new PickerAdapter(inflater, provdata);
            provlist.setAdapter(adapter);
        }
        super.show();
    }
}
