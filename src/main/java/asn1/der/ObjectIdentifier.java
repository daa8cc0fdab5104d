/*
 * Holds an OID as a dotted numeric string. setOid keeps text made of digit runs and dots, and
 * otherwise looks it up as a name in OidRegistry.oidsByName; getDisplayName and toString map back
 * through namesByOid, falling back to the numeric form.
 */
package asn1.der;

import java.io.Serializable;

/**
 * OID
 */
public final class ObjectIdentifier implements Cloneable, Serializable
{
	public String oid;
	public static int base2 = (int)(Math.pow(128, 2));
	public static int base3 = (int)(Math.pow(128, 3));
	/**
	 * Place values 128^0 to 128^3, used by DerEncoder to split arcs into base-128 digits.
	 */
	public static int[] power = new int[] {1, 128, base2, base3};

	public ObjectIdentifier()
	{
		oid = null;
	}

	public ObjectIdentifier(String oid)
	{
		setOid(oid);
	}

	@Override
	public int hashCode()
	{
		return oid.hashCode();
	}

	@Override
	public Object clone()
	{
		ObjectIdentifier oid = new ObjectIdentifier();

		oid.setOid(this.oid);

		return oid;
	}

	public void setOid(String newOid)
	{ int status = 0;
	 boolean numeric = true;

	 for (int i = 0; i < newOid.length(); i++) {
		 char ch = newOid.charAt(i);

		 // State 0 needs a digit to start an arc and state 1 takes digits or a dot; 1.2.840 stays
		 // numeric, while abc fails at its first letter.
		 switch (status) {
			 case 0:
				 if (ch < '0' || ch > '9') /* got non-number in 1st octet */
					 numeric = false;
				 else
					 status++; break;
			 case 1:
				 if (ch == '.') status--; else /* dot */
					 if (ch < '0' || ch > '9') /* not a number */
						 numeric = false; break;
		 }
		 if (!numeric) break;
	 }

	 if (numeric) {
		 oid = newOid;
	 } else {
		 oid = OidRegistry.oidsByName.get(newOid);
	 }
	}

	public String getDisplayName()
	{
		String dispName = null;

		if ((dispName = OidRegistry.namesByOid.get(oid)) == null)
			dispName = oid;

		return dispName;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (oid == null) return false;

		// Another ObjectIdentifier is compared by its oid string, and a String is compared
		// directly.
		if (obj instanceof ObjectIdentifier) obj = ((ObjectIdentifier)obj).oid;

		if (obj instanceof String) return oid.equals(obj);
		else return false;
	}

	@Override
	public String toString()
	{
		return getDisplayName();
	}
}
