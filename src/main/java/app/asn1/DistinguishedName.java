/*
 * Decodes a DER-encoded distinguished name into byte-array fields and a text form. The constructor
 * reads the outer SEQUENCE header. parseAttributes then walks each SET and stores the value of
 * each recognised attribute type in its field. Finally, formatName joins cn, the OUs, o and c into
 * name. Parse errors are CertException, which @SneakyThrows lets parseAttributes and the
 * constructor throw without declaring it.
 */
package app.asn1;

import app.asset.util.AssetUtil;

import lombok.SneakyThrows;

/**
 * @Name : DistinguishedName
 * @Description : DistinguishedName Class
 */

public class DistinguishedName {

	public byte[] commonName;
	/**
	 * Holds OU values in parse order, and only the first ouCount slots are filled. The limit check
	 * runs after the increment, so storing a tenth OU writes it and then throws.
	 */
	public byte[][] ouList = new byte[10][];
	public byte[] organization;
	public byte[] locality;
	public byte[] street;
	public byte[] state;
	public byte[] country;
	public byte[] postalCode;
	public byte[] title;
	public byte[] givenName;
	public byte[] surname;
	/**
	 * Total bytes of the encoding, outer header included, so a caller can step past the name to
	 * what follows it.
	 */
	public int length;
	public int ouCount;
	/** "cn=..,ou=..,o=..,c=.." as formatName builds it. */
	public byte[] name;
	
	/**
	 * @param data
	 * @param offset
	 * @Description : DistinguishedName constructor
	 * 				  DistinguishedName 정보를 추출한다.
	 */

	public DistinguishedName(byte data[], int offset) {
		// offset must point at the outer SEQUENCE tag. li.length bounds the attribute walk, and
		// li.consumed is added back so length covers the header too.
		LengthInfo li = AssetUtil.readSequence(data, offset);
		offset += li.consumed;
		setLength(parseAttributes(data, offset, li.length) + li.consumed);
		formatName();
	}

	/**
	 * @param data
	 * @param offset
	 * @param length
	 * @return
	 * @throws CertException
	 * @Description :  DistinguishedName의 각 Field에 대한 파라미터 값을 설정한다.
	 */
	
	@SneakyThrows
	public int parseAttributes(byte data[], int offset, int length)
	{
		int lenTotal = 0;
		// Each pass consumes one SET: its header, the inner SEQUENCE header, then either a known
		// type pattern plus its value, or the whole SET when the type is unknown.
		do {
			if (offset + lenTotal < 0 || offset + lenTotal >= data.length)
				throw new CertException("Attribute offset out of range");
			if (data[offset + lenTotal] != 49)
				throw new CertException("Tag is not SET (49)");
			// lenOrg is where this SET began, so an unknown type can skip it in one step: with
			// lenOrg 20, a 2-byte header and a SET length of 11, lenTotal becomes 33.
			int lenOrg = lenTotal;
			LengthInfo li = AssetUtil.readLength(data, offset + lenTotal + 1);
			// The count from readLength gets one more byte for the SET tag itself.
			li.consumed += 1;
			lenTotal += li.consumed;
			int len = li.length;
			lenTotal += AssetUtil.readSequence(data, offset + lenTotal).consumed;
			if (AssetUtil.compareRange(TagBytes.COUNTRY, 0, data, offset + lenTotal, TagBytes.COUNTRY.length) == 0)
			{
				lenTotal += TagBytes.COUNTRY.length;
				country = readAttribute(data, offset + lenTotal);
				// Each branch advances by the value length plus 2, matching the tag byte and
				// one-byte length that readAttribute reads.
				lenTotal += country.length + 2;
			} else
			if (AssetUtil.compareRange(TagBytes.ORGANIZATION, 0, data, offset + lenTotal, TagBytes.ORGANIZATION.length) == 0)
			{
				lenTotal += TagBytes.ORGANIZATION.length;
				organization = readAttribute(data, offset + lenTotal);
				lenTotal += organization.length + 2;
			} else
			if (AssetUtil.compareRange(TagBytes.ORGANIZATIONAL_UNIT, 0, data, offset + lenTotal, TagBytes.ORGANIZATIONAL_UNIT.length) == 0)
			{
				lenTotal += TagBytes.ORGANIZATIONAL_UNIT.length;
				ouList[ouCount] = readAttribute(data, offset + lenTotal);
				lenTotal += ouList[ouCount].length + 2;
				ouCount++;
				if (ouCount >= 10)
					throw new CertException("ou count is larger than 10");
			} else
			if (AssetUtil.compareRange(TagBytes.COMMON_NAME, 0, data, offset + lenTotal, TagBytes.COMMON_NAME.length) == 0)
			{
				lenTotal += TagBytes.COMMON_NAME.length;
				commonName = readAttribute(data, offset + lenTotal);
				lenTotal += commonName.length + 2;
			} else
			if (AssetUtil.compareRange(TagBytes.LOCALITY, 0, data, offset + lenTotal, TagBytes.LOCALITY.length) == 0)
			{
				lenTotal += TagBytes.LOCALITY.length;
				locality = readAttribute(data, offset + lenTotal);
				lenTotal += locality.length + 2;
			} else
			if (AssetUtil.compareRange(TagBytes.STATE, 0, data, offset + lenTotal, TagBytes.STATE.length) == 0)
			{
				lenTotal += TagBytes.STATE.length;
				state = readAttribute(data, offset + lenTotal);
				lenTotal += state.length + 2;
			} else
			if (AssetUtil.compareRange(TagBytes.STREET, 0, data, offset + lenTotal, TagBytes.STREET.length) == 0)
			{
				lenTotal += TagBytes.STREET.length;
				street = readAttribute(data, offset + lenTotal);
				lenTotal += street.length + 2;
			} else
			if (AssetUtil.compareRange(TagBytes.POSTAL_CODE, 0, data, offset + lenTotal, TagBytes.POSTAL_CODE.length) == 0)
			{
				lenTotal += TagBytes.POSTAL_CODE.length;
				postalCode = readAttribute(data, offset + lenTotal);
				lenTotal += postalCode.length + 2;
			} else
			if (AssetUtil.compareRange(TagBytes.TITLE, 0, data, offset + lenTotal, TagBytes.TITLE.length)==0)
			{
				lenTotal += TagBytes.TITLE.length;
				title = readAttribute(data, offset + lenTotal);
				lenTotal += title.length + 2;
			} else
			if (AssetUtil.compareRange(TagBytes.SURNAME, 0, data, offset + lenTotal, TagBytes.SURNAME.length)==0)
			{
				lenTotal += TagBytes.SURNAME.length;
				surname = readAttribute(data, offset + lenTotal);
				lenTotal += surname.length + 2;
			} else
			if (AssetUtil.compareRange(TagBytes.GIVEN_NAME, 0, data, offset + lenTotal, TagBytes.GIVEN_NAME.length) == 0)
			{
				lenTotal += TagBytes.GIVEN_NAME.length;
				givenName = readAttribute(data, offset + lenTotal);
				lenTotal += givenName.length + 2;
			} else
			{
				// 알 수 없는 속성은 SET 전체를 건너뛴다.
				lenTotal = lenOrg + li.consumed + len;
			}
		} while (lenTotal < length && lenTotal >= 0);
		return lenTotal;
	}

	/**
	 * @param data
	 * @param offset
	 * @return
	 * @throws CertException
	 * @Description : DistinguishedName의 각 Field에 속한 Value를 버퍼에 저장한다.
	 */
	
	public byte[] readAttribute(byte data[], int offset)
		throws CertException
	{
		// A tag and a one-byte length must both lie inside data.
		if (offset < 0 || offset + 1 >= data.length)
			throw new CertException("RDN value out of range");
		if (data[offset] != 19 && data[offset] != 12 && data[offset] != 22 && data[offset] != 20)
			throw new CertException("Invalid RDN tag");
		offset++;
		// The length comes from one signed byte, so only lengths up to 127 pass. A byte of 0x80 or
		// more reads as negative and is rejected below, as is a length running past the end of
		// data.
		int attrLength = data[offset++];
		if (attrLength < 0 || attrLength > data.length - offset)
			throw new CertException("Invalid RDN length");
		byte attr[] = new byte[attrLength];
		System.arraycopy(data, offset, attr, 0, attr.length);
		return attr;
	}
	
	public void setLength(int length) {
		this.length = length;
	}

	public void formatName() {
		// Builds cn, then each ou from the last parsed to the first (the order in which names are
		// written, the reverse of the DER), then o and c. A cn, o or c that the name does not
		// have is left out. Bytes are decoded with the platform default charset.
		StringBuffer s = new StringBuffer();
		if (commonName != null) {
			s.append("cn=");
			s.append(new String(commonName));
			s.append(',');
		}
		for (int i = ouCount - 1; i >= 0; i--) {
			s.append("ou=");
			s.append(new String(ouList[i]));
			s.append(',');
		}

		if (organization != null) {
			s.append("o=");
			s.append(new String(organization));
			s.append(',');
		}
		if (country != null) {
			s.append("c=");
			s.append(new String(country));
		}
		String s1 = s.toString();
		// Only a trailing comma is cut, which happens when there is no country: cn "A" and o "B"
		// give "cn=A,o=B," and then "cn=A,o=B".
		if (s1.endsWith(",")) s1 = s1.substring(0, s1.length() - 1);
		name = s1.getBytes();
	}
}
