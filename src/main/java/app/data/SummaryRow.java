/*
 * Value holder for one summary line: name, display label, amount, reservation id and count, set
 * once in the constructor and read through getters.
 */
package app.data;

public class SummaryRow {

	//attributes
	private String name;
	private String label;
	/**
	 * SummaryBuilder sets 0 here for item rows and the net total for its final row.
	 */
	private double amount;
	/**
	 * SummaryBuilder uses -1 here for the total row.
	 */
	private long id;
	private int count;

	//constructor, accessors
	public SummaryRow(String itmName, String comment, double total, long rsvID, int qty) {
		this.name = itmName;
		this.label = comment;
		this.amount = total;
		this.id = rsvID;
		this.count = qty;
	}

	public double getAmount() {
		return amount;
	}

	public int getCount() {
		return count;
	}

	public long getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}


}// SummaryRow
