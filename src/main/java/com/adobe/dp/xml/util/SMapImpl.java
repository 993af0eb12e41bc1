package com.adobe.dp.xml.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A standard implementation for SMap backed by a Hashtable
 */
public class SMapImpl implements SMap {
	
	private Hashtable table = new Hashtable();
	
	/**
	 * Put into this SMap at key (namespaceURI, localName) value value, similar to how a dictionary would work
	 * @param namespaceURI the namespace URI component of the key for lookup, may be null
	 * @param localName the local name component of the key for lookup
	 * @param value the object to be associated with the key (namespaceURI, localName)
	 */
	public void put(String namespaceURI, String localName, Object value) {
		Object o = null;
		// A null or empty namespace stores the key as the bare local name String, so (null, "a")
		// and ("", "a") share one entry. get must build keys the same way.
		if (namespaceURI == null || namespaceURI.equals(""))
			o = localName;
		else
			o = new QName(namespaceURI, localName);
		table.put(o, value);
	}
	
	/**
	 * Get from this SMap the object associated at key (namespaceURI, localName), similar to how a dictionary would work
	 * @param namespaceURI the namespace URI component of the key for lookup, may be null
	 * @param localName the local name component of the key for lookup
	 * @return the object associated to the key (namespaceURI, localName), null if there is no such item
	 */
	public Object get(String namespaceURI, String localName) {
		Object o = null;
		if (namespaceURI == null || namespaceURI.equals(""))
			o = localName;
		else
			o = new QName(namespaceURI, localName);
		// A fresh QName finds the stored entry only because QName.equals and hashCode compare name
		// and namespace by value.
		return table.get(o);
	}
	
	/**
	 * Returns an iterator for this SMap so that generic access to all the items in this SMap is possible
	 * @return an iterator for this SMap
	 */
	public SMapIterator iterator() {
		return new IteratorImpl();
	}
	
	final class IteratorImpl implements SMapIterator {
		final SMapImpl owner = SMapImpl.this;
		Enumeration keys = table.keys();
		
		IteratorImpl() {
			// Loads the first key so hasItem is already true when the map is not empty.
			nextItem();
		}
		
		Object current;
		
		public boolean hasItem() {
			return current != null;
		}
		
		public void nextItem() {
			if (keys.hasMoreElements())
				current = keys.nextElement();
			else
				current = null;
		}
		
		public String getNamespace() {
			return current instanceof QName ? ((QName)current).namespace : null;
		}
		
		public String getName() {
			// Keys without a namespace are stored as the String itself, so the name is the key.
			return current instanceof QName ? ((QName)current).name : (String)current;
		}
		
		public Object getValue() {
			return owner.table.get(current);
		}
	}
	
	static final class QName {
		String name;
		String namespace;
		
		QName(String namespace, String name) {
			this.name = name;
			this.namespace = namespace;
		}
		
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (other == null)
				return false;
			try {
				QName oq = (QName)other;
				if (!name.equals(oq.name))
					return false;
				if (namespace.equals(oq.namespace))
					return true;
				return false;
			}
			catch (Exception e) {
				return false;
			}
		}

		public int hashCode() {
			// Equal name and namespace always give equal sums, which Hashtable lookups rely on.
			return name.hashCode() + namespace.hashCode();
		}
	}
	
	/**
	 * Returns a shallow clone of this SMap
	 */
	public SMapImpl cloneSMap() {
		SMapImpl r = new SMapImpl();
		// Cloning the Hashtable copies the entries but not the keys or values, so both maps share
		// the same value objects.
		r.table = (Hashtable)table.clone();
		return r;
	}
	
}
