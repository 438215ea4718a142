/*
 * Groups package-private strings for contact attributes: phone number, state, tz, first and last
 * name, gender, three custom slots and a tracking id. The class has no behaviour, and only code in
 * this package can read the constants.
 */
package upm.smsplatform.mobius.commons.entities;

public class ContactPlaceholder {
    static final String PHONE_NUMBER_STR = "phone_number";
    static final String STATE_STR = "state";
    static final String TZ_STR = "tz";
    static final String FIRST_NAME_STR = "first_name";
    static final String LAST_NAME_STR = "last_name";
    static final String GENDER_STR = "gender";
    static final String CUSTOM_1_STR = "custom_1";
    static final String CUSTOM_2_STR = "custom_2";
    static final String CUSTOM_3_STR = "custom_3";
    static final String TRACKING_ID = "tracking_id";
}
