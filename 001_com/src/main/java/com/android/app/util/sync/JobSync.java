/*
 * Sends locally stored rows to a server in batches, grouped into named configurations. Sync looks
 * a configuration up by name and, for each of its steps, opens the step's writable database,
 * builds text batches with the step's parser and posts them to the step's URL. When the reply is
 * OK, it asks the helper to update the sync state. Failed batches are retried until MAX_INTENTOS
 * attempts, and each step's database is closed when the step ends.
 */
package com.android.app.util.sync;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.lib.db.base.DbHelperI;
import com.android.lib.network.BasicNVP;
import com.android.lib.network.Server;
import com.android.lib.network.message.XmlMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;

public class JobSync {
	static final String TAG = JobSync.class.getSimpleName();

	public enum SyncEsta {
		ACTIVO,
		ENVIO,
		SINCRONIZADO
	}

	private int MAX_INTENTOS;

	private String sep = "|";
	private String nline = "\n";
	private Server scmd;
	private String nameDefault;
	
	private Map<String, FactoryJobStep> lista;

	public JobSync(Server scmd, int MAX_INTENTOS){
		this.scmd = scmd;
		this.MAX_INTENTOS = MAX_INTENTOS;
		this.lista = new HashMap<String, FactoryJobStep>();
	}

	/**
	 * A factory whose name is already registered replaces the previous one.
	 */
	public void addFactoryJobStep(FactoryJobStep factoryJobStep){
		this.lista.put(factoryJobStep.getName(), factoryJobStep);
	}

	public FactoryJobStep getFactoryJobStep(String name){
		if(lista.containsKey(name)){
			return lista.get(name);
		}
		return null;
	}

	public Set<String> getKeySet(){
		return lista.keySet();
	}

	
	/**
	 * Uses nameDefault, which must match a registered name or the call throws.
	 */
	public void Sync(List<NameValuePair> pms) throws Exception{
		Sync(null, nameDefault, pms);
	}
	
	public void Sync(String name, List<NameValuePair> pms) throws Exception{
		Sync(null, name, pms);
	}

	
	public void Sync(ProgressDialog pd, String name, List<NameValuePair> pms) throws Exception{
		// An unknown name throws before any database is opened.
		if(!lista.containsKey(name)){
			throw new Exception("La configuracion especificada no existe. "+name);
		}
		
		if(!lista.containsKey(name)){
			throw new Exception("La configuracion para la sincronizacion: "+name+" no existe.");
		}
		
		List<NameValuePair> act = null;
		int total, pagina, ciclos, num_intentos, nreg;
		Cursor cu = null; 
		for(JobStep je: lista.get(name).getJobSteps()){
			DbHelperI dbi = je.getDbi(); 
			SQLiteDatabase db = dbi.getWDB();

			// A null pms becomes one empty list shared by all steps.
			if(pms == null){
				pms = new ArrayList<NameValuePair>();	
			}
			try{
				total = dbi.getSyncCount(db, SyncEsta.SINCRONIZADO.toString());
				pagina = je.getTotalToSync();
				// Rounds up: a total of 25 with page size 10 gives 3 cycles. A page size of 0
				// throws ArithmeticException, which ends the step and closes its database.
				ciclos = (total / pagina) + ((total % pagina)!=0?1:0);
				num_intentos = 0;
				nreg = 0;
				Log.d(TAG, "Total: "+total);
				for(int c = 0;c < ciclos && num_intentos<MAX_INTENTOS;c++){
					try{
						cu = dbi.selectForSync(db, pagina, SyncEsta.ACTIVO.toString(), SyncEsta.ENVIO.toString());
						if(cu.moveToFirst()){
							nreg = 0;
							// The local nline starts empty, so only lines after the first get a
							// separator: rows a and b give a\nb.
							String data = "", nline = "";
							do{
								data += nline + je.getIdp().parseLine(cu, sep);
								nline = this.nline;
								nreg++;
							}while(cu.moveToNext());
							Log.d(TAG, "Datos: "+data);
							// A fresh copy per batch keeps the longitud and data entries from
							// piling up in pms across batches.
							act = createCopy(pms);
							act.add(new BasicNVP(Server.BP.longitud, Integer.toString(nreg)));
							act.add(new BasicNVP(Server.BP.data, data));
							XmlMessage msg = scmd.sendAndGetXml(je.getUrl(), act);
							Log.d(TAG, "XmlMessage: "+msg.getMessage());
							
							
							// Setting num_intentos to MAX_INTENTOS makes the catch below rethrow
							// at once, so a non-OK reply is not retried.
							if(msg.getMid() != XmlMessage.MSG.OK.ordinal()){
								num_intentos = MAX_INTENTOS;
								throw new Exception(msg.getMessage());
							}
							Log.d(TAG, "XmlMessage: OK");
							
							dbi.updateForSync(db, total, SyncEsta.ENVIO.toString(), SyncEsta.SINCRONIZADO.toString());
						}
					}catch(Exception ex){
						// Any other failure counts as one attempt. Reaching MAX_INTENTOS
						// rethrows, so a sync that keeps failing does not end as a success.
						num_intentos++;
						ex.printStackTrace();
						if(num_intentos>=MAX_INTENTOS){
							throw ex;
						}
					}finally{
						if(cu!=null){
							cu.close();
						}
					}
				}
			}catch(Exception ex){
				throw ex;
			}finally{
				Log.d(TAG, "Close Database ... ");
				db.close();
			}
		}
	}

	private List<NameValuePair> createCopy(List<NameValuePair> pms) {
		List<NameValuePair> c = new ArrayList<NameValuePair>();
		for(NameValuePair nvp: pms){
			c.add(nvp);
		}
		return c;
	}

	public String getNameDefault() {
		return nameDefault;
	}

	public void setNameDefault(String nameDefault) {
		this.nameDefault = nameDefault;
	}
}
