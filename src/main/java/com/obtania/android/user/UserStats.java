package com.obtania.android.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Questi oggetti contengono le statistiche utili su un utente
 * (Spesso si usa una lista di Oggetti UserStats quando si parla di storico)
 */
public class UserStats implements Serializable{

	/**
	 * Kept fixed so previously serialized objects stay readable. Change it only when the field
	 * layout changes incompatibly.
	 */
	public static final long serialVersionUID = 1L;
	/**
	 * Unique ID of the "user"
	 */
	public Integer userId;
	/**
	 * Timestamp of the data
	 */
	public long timestamp = Calendar.getInstance().getTimeInMillis();
	/**
	 * Sport specific statistics
	 * (totali relativi all'anno di riferimento, referenceYear)
	 */
	public List<SportStats> sports;
	/**
	 * Lo storico dell'utente
	 * (contiene nella lista altri oggetti userstats)
	 */
	public List<UserStats> history;
	/**
	 * Anno di riferimento per queste statistiche
	 */
	public int referenceYear;

	/**
	 * Restituisce lo storico (oggetti UserStats contenuti nella lista)
	 * @return
	 */
	public List<UserStats> getHistory(){
		return this.history;
	}

	/**
	 * Restisce la lista di sport attivi
	 * @return Ritorna la lista di statistiche relative a uno sport attivo
	 */
	public ArrayList<SportStats> getActiveSports(){
		// Returns copies, so editing the result leaves this.sports untouched. Sports with both
		// zero duration and zero length are skipped. sports must not be null.
		ArrayList<SportStats> stats = new ArrayList<UserStats.SportStats>();
		for (SportStats sportStats : this.sports) {
			if(sportStats.duration > 0 || sportStats.length > 0){
				stats.add(sportStats.copy());
			}
		}
		return stats;
	}

	/**
	 * Restituisce l'anno di riferimento
	 * @return l'anno di riferimento
	 */
	public int getReferenceYear() {
		return this.referenceYear;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return new StringBuilder("UserStats [userId=")
				.append(this.userId).append(", sports=")
				.append(this.sports).append("]").toString();
	}


/**
 * Restituisce le statistiche relative a un anno disponibile nello storico
 * @param year Anno desiderato
 * @return
 */
public UserStats getHistoryForYear(int year) {
	// Returns the first entry with a matching referenceYear, skipping null entries, or null if
	// none matches. history must not be null.
	for (UserStats userStats : this.history) {
		if(userStats != null 
				&& userStats.getReferenceYear() == year){
			return userStats;
		}
	}
	return null;
}

	/**
	 * Statistiche di uno sport in specifico
	 */
	public class SportStats implements Serializable{

		public static final long serialVersionUID = 1L;

		/**
		 * ID dello sport
		 */
		public int id;
		/**
		 * Distanza totale fatta per questo sport relativamente all'anno di riferimento
		 */
		public long length;
		/**
		 * Durata totale fatta per questo sport relativamente all'anno di riferimento
		 */
		public long duration;

		/**
		 * Crea una nuova statistica identica all'originale ritornandola
		 * @return Una copia delle statistiche dello sport
		 */
		public SportStats copy(){
			// The copy is bound to the same enclosing UserStats as the original.
			SportStats copy = new SportStats();
			copy.id = this.id;
			copy.length = this.length;
			copy.duration = this.duration;
			return copy;
		}

		/**
		 * @see Object#toString()
		 */
		@Override
		public String toString() {
			return new StringBuilder("SportStats [id=").append(this.id)
					.append(", referenceYear= ").append(UserStats.this.referenceYear)
					.append(", length=").append(this.length) 
					.append(", duration=")
					.append(this.duration).append("]").toString();
		}


	}

}
