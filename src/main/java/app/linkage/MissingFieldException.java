package app.linkage;

public class MissingFieldException extends ParseError {

	private static final long serialVersionUID = 1L;
	
	private String fieldName;

	private Node2 details;

	public MissingFieldException(final String fieldName, final Node2 details) {
		super("no such field: " + fieldName);
		this.fieldName = fieldName;
		this.details = details;
	}

	/**
	 * Get the name of the field
	 * @return the field's name
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Get the details given at construction
	 * @return the details
	 */
	public Node2 getDetails() {
		return details;
	}
}
