/*
 * Stand-in for the phone's personal-information (address book) access point, not the real API.
 * Written from its only caller, j.PIMMgrImpl, so that the phone-book import runs on a desktop
 * emulator. The constant values are this stand-in's own.
 *
 * The address book is a plain text file (UTF-8) named by the system property
 * "microedition.pim.file". A missing property or a missing file gives an empty list; a file
 * that exists but cannot be read makes openPIMList throw PIMException. (The client only offers
 * the import when "microedition.pim.version" is set too, e.g. -Dmicroedition.pim.version=1.0.)
 *
 * File format:
 *   - one contact per line; blank lines and lines starting with '#' are skipped
 *   - a line is a list of fields separated by '|'; each field is  KEY[;ATTR[;ATTR...]]=VALUE
 *   - KEY is one of (upper or lower case):
 *       NAME   value "given;family" (either part may be empty; both empty = no name); only
 *              the first NAME of a line counts; a line without NAME is a contact without a
 *              name (countValues(NAME) == 0)
 *       TEL    a phone number; attributes HOME, MOBILE, WORK (any number of them)
 *       EMAIL  an address; attributes HOME, WORK
 *   - several TEL and EMAIL fields may appear; they keep their order in the line
 *   - the value is everything after the first '='; surrounding blanks are trimmed
 *   - fields with an unknown key, no '=' or an empty value are skipped; unknown attributes,
 *     and attributes the field does not accept (e.g. EMAIL;MOBILE), are ignored. There is no escaping: values cannot contain '|', names cannot contain ';'.
 *
 * Example:
 *   # given;family, two phones, one e-mail
 *   NAME=Ada;Lovelace|TEL;MOBILE=+15550101|TEL;HOME;WORK=+15550102|EMAIL;WORK=ada@example.org
 *   NAME=;Babbage|EMAIL=cb@example.org
 *   TEL;MOBILE=+15550199
 */
package javax.microedition.pim;

public class PIM
{
	/** List type: the address book. */
	public static final int CONTACT_LIST = 1;

	/** Open mode: read only (the only mode this stand-in offers). */
	public static final int READ_ONLY = 1;

	/** System property naming the address-book file. */
	static final String FILE_PROPERTY = "microedition.pim.file";

	private static PIM instance;

	private PIM()
	{
	}

	public static synchronized PIM getInstance()
	{
		if (instance == null)
		{
			instance = new PIM();
		}
		return instance;
	}

	/**
	 * Opens the address book named by the system property and reads it completely.
	 *
	 * @throws PIMException for another list type or mode, or when the file cannot be read
	 */
	public PIMList openPIMList(int listType, int mode) throws PIMException
	{
		if (listType != CONTACT_LIST)
		{
			throw new PIMException("list type not supported: " + listType);
		}
		if (mode != READ_ONLY)
		{
			throw new PIMException("mode not supported: " + mode);
		}
		return new FileContactList(System.getProperty(FILE_PROPERTY));
	}
}
