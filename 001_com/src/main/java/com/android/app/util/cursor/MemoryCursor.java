/*
 * Pages a SQL query's rows into memory, keeping one page of objects built by a CreateObject and
 * moving a position through them. On first access it runs the count query, then loads the page
 * holding the requested index. Before each move it validates and saves the current object through
 * the same callbacks. It uses a database set by setDb or, failing that, borrows one from the
 * helper for each page read and closes it afterwards.
 */
package com.android.app.util.cursor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.lib.db.base.DbHelperI;

import java.util.ArrayList;
import java.util.List;

public class MemoryCursor<T>{
	static final String TAG = MemoryCursor.class.getSimpleName();
	private static final long serialVersionUID = 1L;
	private int MAX_REGISTROS = 10;
	
	/**
	 * The value -1 means not yet counted; readValues counts once and keeps the result.
	 */
	private int total = -1;
	private int pages = 0;
	private int page = 0;
	private int pos = 0;
	private int rpos;//Real Pos
	/**
	 * Absolute index range of the loaded page; after a read, fin ends at the last row actually
	 * loaded.
	 */
	private int ini = 0;
	private int fin = 0;

	private SQLiteDatabase db;
	private String query;
	private String queryCount;
	private String[] args;
	private CreateObject<T> co;
	private List<T> data;
	private Object[] dataSave;
	private DbHelperI dhi;

	public MemoryCursor(String sql, String sqlCount, String[] args, int tamCache){
		this.args = args;
		this.query = sql;
		this.queryCount = sqlCount;
		this.data = new ArrayList<T>();
		this.MAX_REGISTROS = tamCache;
	}

	public int getTotal() {
		return total;
	}

	public int getPosition() {
		return pos;
	}

	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}
	
	public SQLiteDatabase getDb(){
		return this.db;
	}

	public void setCreateObject(CreateObject<T> co) {
		this.co = co;
	}

	public T moveNext() throws Exception{
		return getData(pos + 1);
	}

	public T movePrevious() throws Exception{
		return getData(pos - 1);
	}

	public T getData() throws Exception{
		return getData(pos);
	}

	/**
	 * The current object is saved first, so a validate or save failure leaves the position
	 * unchanged. Example with page size 10: pos 17 loads page 1 and gives rpos 7.
	 */
	public T getData(int pos) throws Exception{
		save(rpos);

		validatePos(pos);
		rpos = pos - page * MAX_REGISTROS;
		Log.d(TAG, "Tp, Registros: "+this.rpos+", "+data.size());

		if(this.rpos < 0 || this.rpos >= data.size()){
			throw new Exception("La poscicion no es valida ("+rpos+")");
		}
		this.pos = pos;
		return data.get(this.rpos);
	}
	
	/**
	 * Skipped while no page is loaded; the callbacks get the current absolute position, not rpos.
	 */
	public void save(int rpos) throws Exception{
		if (co != null && this.data.size() != 0) {
			co.validate(this.data.get(rpos), pos, dataSave);
			co.saveObject(this.data.get(rpos), pos, dataSave, dhi);
		}
	}
	
	public void setDataSave(Object[] data){
		this.dataSave = data;
	}

	/**
	 * Returns the first column of the first row, or 0 when the count query yields no row.
	 */
	private int executeCount() {
		int t = 0;
		Cursor c = db.rawQuery(queryCount, args);
		if (c.moveToFirst()) {
			t = c.getInt(0);
		}
		c.close();
		return t;
	}

	private int validatePos(int pos) throws Exception {
		int p = this.page;
		Log.d(TAG, "New Pos, Act pos, Page: " + pos+", "+this.pos+", "+page);
		
		if (this.total == -1) {
			readValues(0);
		}

		// A page is reloaded only when pos falls outside ini..fin; a pos outside 0..total-1
		// throws.
		if (pos < total && pos >= 0) {
			if (pos < ini || pos > fin) {
				p = pos / MAX_REGISTROS;
			}

			if (p != page) {
				readValues(p);
			}
		} else {
			throw new Exception("La poscicion no existe");
		}
		return p;
	}

	public void readValues(int page) throws Exception{
		boolean autoclose = false;

		if (db == null && dhi == null) {
			throw new Exception("Se debe especificar un Helper o una Conexion.");
		} else if (this.db == null) {
			Log.d(TAG, "Open connection..... ");
			this.db = dhi.getRDB();
			autoclose = true;
		}

		if (db == null) {
			throw new Exception("La base de datos no puede ser nula.");
		}

		if (this.total == -1) {
			this.total = executeCount();
			// Rounds up: a total of 25 with page size 10 gives 3 pages.
			this.pages = total / MAX_REGISTROS + (total % MAX_REGISTROS > 0 ? 1 : 0);
			Log.d(TAG, "Total, Paginas: " + this.total+", "+this.pages);
		}
		
		// An empty result throws, closing any borrowed connection first.
		if(total == 0){
			if (autoclose) {
				this.db.close();
				this.db = null;
			}
			throw new Exception("No existen datos.");
		}

		this.page = page;
		this.ini = this.page * MAX_REGISTROS;
		this.fin = this.ini + MAX_REGISTROS;
		Log.d(TAG, "Ini, Fin: " + this.ini+", "+this.fin);

		// Page size and then offset are appended after the caller's args, so the query must end
		// with two placeholders for them.
		String ar[] = null;
		if (args != null) {
			ar = new String[args.length + 2];
			for (int i = 0; i < args.length; i++) {
				ar[i] = args[i];
			}
			ar[args.length] = Integer.toString(MAX_REGISTROS);
			ar[args.length + 1] = Integer.toString(ini);
		} else {
			ar = new String[]{Integer.toString(MAX_REGISTROS), Integer.toString(ini)};
		}
		Cursor c = db.rawQuery(this.query, ar);
		int cant = 0;
		this.data.clear();
		boolean b = c.moveToFirst();
		Log.d(TAG, "Read more regs: "+b);
		// co must be set by this point; each row's index within the page is passed to
		// newInstanceObject.
		for (; b; ) {
			T objeto = co.newInstanceObject(c, cant++);
			this.data.add(objeto);
			b = c.moveToNext();
		}
		c.close();
		this.fin = ini + cant - 1;
		if (autoclose) {
			this.db.close();
			this.db = null;
			Log.d(TAG, "Close connection..... ");
		}
	}

	public void setDhi(DbHelperI dhi) {
		this.dhi = dhi;
	}
	
	public DbHelperI getDhi(){
		return dhi;
	}
}
