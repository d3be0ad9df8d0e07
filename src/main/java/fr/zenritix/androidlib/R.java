package fr.zenritix.androidlib;

/**
 * Resource ids for front-end stuff
 * 
 */
public final class R {

	/**
	 * Ids for dialogs
	 */
	public static final class id {

		/** ok button */
		public static final int buttonOk = 0x7f070060;

		/** cancel button */
		public static final int buttonCancel = 0x7f070061;

		/** yes button */
		public static final int buttonYes = 0x7f070062;

		/** no button */
		public static final int buttonNo = 0x7f070063;

		/** donate button */
		public static final int buttonDonate = 0x7f07004a;

		/** mail button */
		public static final int buttonMail = 0x7f07004b;

		/** rate button */
		public static final int buttonRate = 0x7f07004c;

		/** market button */
		public static final int buttonMarket = 0x7f07004d;

		/** text content of a file item in a file list */
		public static final int textFileName = 0x7f07009c;

	}

	/**
	 * Ids for layouts
	 */
	public static final class layout {

		/** item file in file list */
		public static final int item_file = 0x7f030036;

		/** OK / cancel buttons in horizontal layout */
		public static final int buttons_ok_cancel = 0x7f030026;

		/** yes / no / cancel buttons in horizontal layout */
		public static final int buttons_yes_no_cancel = 0x7f030027;

		/** about dialog content */
		public static final int about_generic = 0x7f03001b;

	}

	/**
	 * Ids for strings and text
	 */
	public static final class string {

		/** ok button */
		public static final int ui_ok = 0x7f0c000d;

		/** cancel button */
		public static final int ui_cancel = 0x7f0c0010;

		/** yes button */
		public static final int ui_yes = 0x7f0c000e;

		/** no button */
		public static final int ui_no = 0x7f0c000f;

		/** title of the donation dialog */
		public static final int ui_donate_title = 0x7f0c0011;

		/** title of the contact dialog */
		public static final int ui_contact_title = 0x7f0c0012;

		/** title of the licence dialog */
		public static final int ui_licence_title = 0x7f0c0013;

		/** mail string */
		public static final int ui_mail = 0x7f0c0014;

		/** choose mail string */
		public static final int ui_choose_mail = 0x7f0c0015;

		/** market url */
		public static final int ui_market_url = 0x7f0c0016;

		/** market application url */
		public static final int ui_market_app_url = 0x7f0c0017;

		/** market donation application url */
		public static final int ui_donate_url = 0x7f0c0018;

		/** market button */
		public static final int ui_market = 0x7f0c0019;

		/** app rating string */
		public static final int ui_app_rating = 0x7f0c001a;

		/** feedback string */
		public static final int ui_feedback = 0x7f0c001b;

		/** title of the history tab */
		public static final int ui_history = 0x7f0c001e;

		/** art licence title */
		public static final int ui_art_licence_title = 0x7f0c001d;

		/** art licence content */
		public static final int ui_art_licence_content = 0x7f0c001f;

		/** licence content */
		public static final int ui_licence_content = 0x7f0c001c;

		/** donation content */
		public static final int ui_donate_content = 0x7f0c0020;

		/** additional licences */
		public static final int ui_additional_licences = 0x7f0c0022;

		/** what's new */
		public static final int ui_whats_new = 0x7f0c0021;

		/** toast for folder que does not exists */
		public static final int toast_folder_doesnt_exist = 0x7f0c0023;

		/** toast for folder that is not a folder */
		public static final int toast_folder_not_folder = 0x7f0c0024;

		/** toast for folder that cannot be read */
		public static final int toast_folder_cant_read = 0x7f0c0025;

		/** toast for marketapp that are not installed */
		public static final int toast_no_market = 0x7f0c0026;

	}

	/**
	 * Ids for drawables
	 */
	public static final class drawable {

		/** up image */
		public static final int up = 0x7f0201c3;

		/** mail */
		public static final int mail = 0x7f0201ae;

		/** rate app */
		public static final int app_rating = 0x7f020059;

		/** donate */
		public static final int donate = 0x7f02006d;

		/** market */
		public static final int market = 0x7f0201af;

		/** selected sign */
		public static final int selected = 0x7f0201bb;

		/* default folder */
		/** default folder icon image */
		public static final int folder = 0x7f02009c;
		/** download folder icon image */
		public static final int folder_downloads = 0x7f02009d;
		/** link folder icon image */
		public static final int folder_link = 0x7f02009e;
		/** locked link folder icon image */
		public static final int folder_link_locked = 0x7f02009f;
		/** private link folder icon image */
		public static final int folder_link_private = 0x7f0200a0;
		/** locked folder icon image */
		public static final int folder_locked = 0x7f0200a1;
		/** private folder icon image */
		public static final int folder_private = 0x7f0200a2;
		/** empty trash folder icon image */
		public static final int folder_trash_empty = 0x7f0200a5;
		/** full trash folder icon image */
		public static final int folder_trash_full = 0x7f0200a6;
		/** sd card folder icon image */
		public static final int sd_card = 0x7f0201ba;

		/* files icons */
		/** default file */
		public static final int file = 0x7f020077;
		/** file link */
		public static final int file_link = 0x7f02008a;
		/** locked file link */
		public static final int file_link_locked = 0x7f02008b;
		/** private file link */
		public static final int file_link_private = 0x7f02008c;
		/** locked file */
		public static final int file_locked = 0x7f02008d;
		/** private file */
		public static final int file_private = 0x7f020091;

		/* video files */
		/** default video file */
		public static final int file_video = 0x7f020096;
		/** locked video file */
		public static final int file_video_locked = 0x7f020097;
		/** private video file */
		public static final int file_video_private = 0x7f020098;

		/* audio files */
		/** default audio file */
		public static final int file_audio = 0x7f02007e;
		/** locked audio file */
		public static final int file_audio_locked = 0x7f02007f;
		/** private audio file */
		public static final int file_audio_private = 0x7f020080;

		/* text files */
		/** default text file */
		public static final int file_text = 0x7f020092;
		/** locked text file */
		public static final int file_text_locked = 0x7f020093;
		/** private text file */
		public static final int file_text_private = 0x7f020094;

		/* pdf files */
		/** default pdf file */
		public static final int file_pdf = 0x7f02008e;
		/** locked pdf file */
		public static final int file_pdf_locked = 0x7f02008f;
		/** private pdf file */
		public static final int file_pdf_private = 0x7f020090;

		/* image files */
		/** default image file */
		public static final int file_image = 0x7f020087;
		/** locked image file */
		public static final int file_image_locked = 0x7f020088;
		/** private image file */
		public static final int file_image_private = 0x7f020089;

		/* app files */
		/** default application file */
		public static final int file_app = 0x7f02007b;
		/** locked application file */
		public static final int file_app_locked = 0x7f02007c;
		/** private application file */
		public static final int file_app_private = 0x7f02007d;

		/* apk files */
		/** default application file */
		public static final int file_apk = 0x7f020078;
		/** locked application file */
		public static final int file_apk_locked = 0x7f020079;
		/** private application file */
		public static final int file_apk_private = 0x7f02007a;

		/* compressed files */
		/** default compressed file */
		public static final int file_compressed = 0x7f020081;
		/** locked compressed file */
		public static final int file_compressed_locked = 0x7f020082;
		/** private compressed file */
		public static final int file_compressed_private = 0x7f020083;

		/* db files */
		/** default db file */
		public static final int file_db = 0x7f020084;
		/** locked db file */
		public static final int file_db_locked = 0x7f020085;
		/** private db file */
		public static final int file_db_private = 0x7f020086;

		/* xml files */
		/** default xml file */
		public static final int file_xml = 0x7f020099;
		/** locked xml file */
		public static final int file_xml_locked = 0x7f02009a;
		/** private xml file */
		public static final int file_xml_private = 0x7f02009b;
		
		/* unknown files */
		/** default unknown file */
		public static final int file_unknown = 0x7f020095;

	}

	/**
	 * Ids for dimensions
	 */
	public static final class dimen {

		/** dialog buttons' margin */
		public static final int dialog_buttons_margin = 0x7f0a0015;

		/** file list item padding */
		public static final int list_item_pading = 0x7f0a0016;

		/** compound text drawable padding in a file list */
		public static final int compound_text_drawable_padding = 0x7f0a0017;

	}

	/**
	 * TextAppearance styles
	 */
	public static final class style {

		/** small button */
		public static final int ButtonSmall = 0x7f0d008e;

		/** TextAppearance.Title */
		public static final int TextTitle = 0x7f0d008b;
		/** TextAppearance.SubTitle */
		public static final int TextSubTitle = 0x7f0d008c;
		/** TextAppearance.Content */
		public static final int TextContent = 0x7f0d008d;
		
	}

}
