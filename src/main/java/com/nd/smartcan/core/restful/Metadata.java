package com.nd.smartcan.core.restful;

/**
 * The general Metadata from a Variant application.
 */
public abstract class Metadata {
	/** Name of modality. */
	private String mName;

	/** Description of modality. */
	private String mDescription;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            Name of this metadata.
	 * @param description
	 *            Description of this metadata.
	 */
	public Metadata(final String name, final String description) {
		this.mName = name;
		this.mDescription = description;
	}
	
	/**
	 * Returns the name.
	 * @return the name.
	 */
	public final String getName() {
		return mName;
	}
	
	/**
	 * Returns the description.
	 * @return the description.
	 */
	public final String getDescription() {
		return mDescription;
	}
	
	/**
	 * Returns the hash code.
	 */
	public abstract int hashCode();
	
	/**
	 * Both hashCode and equals are abstract, so every subclass must supply them, and equal objects
	 * must return equal hash codes.
	 */
	@Override
	public abstract boolean equals(Object object);
}
