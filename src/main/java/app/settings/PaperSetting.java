/*
 * Lists the supported paper sizes, each with a byte code equal to its ordinal, a string resource
 * for its name and a pixel-size label. PaperSetting stores only the code and maps it back to a
 * PaperSize on request. When built from a byte, it rejects unknown codes.
 */
package app.settings;

import android.util.Size;

import com.pelmezo.pdfscanner.R;

public class PaperSetting {
	public enum PaperSize {
		letter(0), a4(1), legal(2), a3(3), a5(4),
		business_card(5);

		public byte code;

		PaperSize(int code) {
			this.code = (byte) code;
		}

		public int getNameRes() {
			switch (ordinal()) {
				case 5: { // business card
					return R.string.settings_paper_business_card;
				}
				case 4: { // a5
					return R.string.settings_paper_a5;
				}
				case 3: { // a3
					return R.string.settings_paper_a3;
				}
				case 2: { // legal
					return R.string.settings_paper_legal;
				}
				case 1: { // a4
					return R.string.settings_paper_a4;
				}
				case 0: { // letter
					return R.string.settings_paper_letter;
				}
				default: {
					return -1;
				}
			}
		}

		/**
		 * Searches the values in order by code and returns null when none matches, for example for
		 * code 6.
		 */
		public static PaperSize fromCode(byte code) {
			PaperSize[] values = PaperSize.values();

			for (int i = 0; i < values.length; i++) {
				if (code == values[i].code) {
					return values[i];
				}
			}

			return null;
		}

        /**
         * Builds a label such as "816px x 1056px" for letter.
         */
        public String getPixelSize() {
			Size size;

            switch (ordinal()) {
				case 5: // BUSINESS_CARD
					size = new Size(336, 192);
					break;
                case 1: // A4
					size = new Size(793, 1122);
					break;
                case 2: // LEGAL
					size = new Size(816, 1344);
					break;
                case 3: // A3
					size = new Size(1122, 1587);
					break;
                case 4: // A5
					size = new Size(559, 793);
					break;
                case 0: // LETTER
					size = new Size(816, 1056);
					break;
               default:
					size = new Size(0,0);
					break;
            }

            return String.valueOf(size.getWidth()) + "px x " + String.valueOf(size.getHeight()) + "px";
        }
	}

	public byte code;

	public static PaperSize defaultPaper = PaperSize.a3;

	/**
	 * Throws IllegalArgumentException when the code matches no PaperSize.
	 */
	public PaperSetting(byte index) {
		PaperSize ps = PaperSize.fromCode(index);
		if (ps == null) {
			throw new IllegalArgumentException("Illegal 'index' argument - not found paper size type by index " + String.valueOf(index));
		} else {
			this.code = ps.code;
		}
	}

	public PaperSetting(PaperSize ps) {
		this.code = ps.code;
	}

	/**
	 * Returns null only if the public code field was later set to an unknown value.
	 */
	public PaperSize getPaperSize() {
		return PaperSize.fromCode(code);
	}
}
