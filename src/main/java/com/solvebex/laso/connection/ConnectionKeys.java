/*
 * Declares string constants, which are public, static and final as interface fields, for JSON
 * field names and fixed field values, grouped under the response, message and reserve schedule
 * headings. Keys are matched by exact case-sensitive string.
 */
package com.solvebex.laso.connection;

public interface ConnectionKeys {

    //response
    String STATUS = "status";
    /**
     * These hold values for a field rather than field names, and they sit next to the key they
     * share a prefix with, STATUS or METHOD.
     */
    String STATUS_OK = "ok";
    String STATUS_RESERVED = "reserved";
    String CODE = "code";
    String MESSAGE = "message";
    String DESCRIPTION = "description";
    String TYPE = "type";
    String VALUE = "value";
    String CHANGED = "changed";
    String CREATED = "created";
    String ID = "id";
    String EXPIRES = "expires";

    //message
    String METHOD = "method";
    String METHOD_ADD = "add";
    String METHOD_DELETE = "delete";
    String DEVICEUID = "deviceuid";
    String DEVICENAME = "devicename";
    String DEVICEVERSION = "deviceversion";
    String DEVICEMODEL = "devicemodel";
    String APPNAME = "appname";
    String APPVERSION = "appversion";
    String DEVELOPMENT = "development";
    String PLATFORM = "platform";
    String TOKEN = "token";
    String DEVICETOKEN = "devicetoken";
    String FROM = "from";
    String DATE = "date";


    String ENTITY = "entity";
    String N1 = "n1";
    String N2 = "n2";
    String N3 = "n3";
    String N4 = "n4";
    String INFO = "info";
    String IMAGE = "image";
    String THUMB = "thumb";
    String NAME = "name";
    String RATING = "rating";
    String STATUS_ID = "status_id";
    String GROUP = "group";
    String PRICE = "price";
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
    String ADDRESS = "address";
    String PHONE = "phone";
    String WEBSITE = "website";
    /**
     * Working, Services, Employes, SalonServices and the keys below such as UserSettings and
     * Comment start with a capital letter, and JSON keys match case-sensitively, so each must be
     * written exactly as declared.
     */
    String WORKING = "Working";
    String HOURS = "hours";
    String SERVICES = "Services";
    String EMPLOYES = "Employes";
    String SALON_SERVICES = "SalonServices";
    String START = "start";

    /**
     * TYPE_SALON equals sALON ("salon") and TYPE_SERVICES equals sERVICES ("services"), so an
     * equals check cannot tell apart which constant produced the string.
     */
    String TYPE_SALON = "salon";
    String TYPE_STYLIST = "stylist";
    String TYPE_SERVICES = "services";

    String USER_SETTINGS = "UserSettings";
    String RADIUS = "radius";
    String ZONES_VERSION = "zones_version";
    String CITY_ID = "city_id";
    String CITIES_VERSION = "cities_version";
    String SERVICES_VERSION = "services_version";
    String SETTING_ID = "setting_id";

    String COMMENT = "Comment";
    String USER_ID = "user_id";
    String NR_COMMENTS = "nr_comments";
    String GENDER = "gender";
    String PICTURE = "picture";
    String FIRST_NAME = "first_name";
    String LAST_NAME = "last_name";

    /**
     * Differs from SERVICES only by the case of its first letter, in both name and value
     * ("services" versus "Services"); cOMMENT/COMMENT and eMPLOYES/EMPLOYES follow the same
     * pattern.
     */
    String sERVICES = "services";
    String SERVICES_PARENT = "ServicesParent";
    String SERVICE_CATEGORY_ID = "service_category_id";

    String cOMMENT = "comment";
    String USERS = "users";

    String sALON = "salon";
    String eMPLOYES = "employes";

    String SERVER_DATE = "ServerDate";
    String TIME_TEXT = "time_text";
    String PRICE_TEXT = "price_text";

    String GROUPS = "groups";

    String HAVE_GALLERY = "have_gallery";

    //reserve schedule
    String NOTIFICATIONS = "notifications";
    String FIRST_AVAILABLE = "first_available";
    String SALONS = "salons";
    String PROGRAM = "program";
    String TIME_START = "timestart";
    /**
     * A format pattern rather than a key: String.format(DAY_FORMAT, 3) yields "day3", so the
     * caller supplies the day number.
     */
    String DAY_FORMAT = "day%d";
    String FOR = "for";
    String CONFLICT = "conflict";
    String APPOINTMENTS = "appointments";
    String APPOINTMENT_ID = "appointment_id";
    String FAVORITE = "favorit";
    String TIME_VALUE = "time_value";
    String SERVICE_TIME = "service_time";
    String PRICE_VALUE = "price_value";
    String EMAIL = "email";
    String PASSWORD = "password";
    String PARTNER = "partner";

    String EMPLOYE = "employe";
}
