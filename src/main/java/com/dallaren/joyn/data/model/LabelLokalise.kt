/*
 * Pairs each member property label with a raw text key and an Android string resource id, so that
 * labels arriving as text can be shown localized. The companion's getKey scans every entry and
 * matches the incoming label to stringKey without regard to case, then resolves that entry's
 * resource through the Context. Unmatched labels pass through as they are. The gender helpers
 * resolve their fixed entries directly, and get rewrites every Option label in a list in place
 * through getKey.
 */
package com.dallaren.joyn.data.model

import android.content.Context
import com.dallaren.joyn.R
import io.realm.RealmList

/**
 * Maps member property label keys to their localized string resources
 */
enum class LabelLokalise {

    /**
     * Each entry supplies stringKey, which is matched against incoming text, and key, which is the
     * resource actually shown; nothing in the code checks that the two correspond.
     */
    EMAIL {
        override val stringKey: String
            get() = "memberproperty_email_label"
        override val key: Int
            get() = R.string.memberproperty_email_label
    },
    FIRST_NAME {
        override val stringKey: String
            get() = "memberproperty_firstname_label"
        override val key: Int
            get() = R.string.memberproperty_firstname_label
    },
    LAST_NAME {
        override val stringKey: String
            get() = "memberproperty_lastname_label"
        override val key: Int
            get() =  R.string.memberproperty_lastname_label
    },
    MSISDN {
        override val stringKey: String
            get() = "memberproperty_msisdn_label"
        override val key: Int
            get() =  R.string.memberproperty_msisdn_label
    },
    STREET_ADDRESS {
        override val stringKey: String
            get() = "memberproperty_streetaddress_label"
        override val key: Int
            get() =  R.string.memberproperty_streetaddress_label
    },
    ZIPCODE {
        override val stringKey: String
            get() = "memberproperty_zipcode_label"
        override val key: Int
            get() =  R.string.memberproperty_zipcode_label
    },
    CITY {
        override val stringKey: String
            get() = "memberproperty_city_label"
        override val key: Int
            get() =  R.string.memberproperty_city_label
    },
    GENDER {
        override val stringKey: String
            get() = "memberproperty_gender_label"
        override val key: Int
            get() =  R.string.memberproperty_gender_label
    },
    /**
     * These three gender entries are option values rather than field labels, and the getGender
     * helpers below read them directly.
     */
    GENDER_NOTSET {
        override val stringKey: String
            get() = "memberproperty_gender_notset_label"
        override val key: Int
            get() =  R.string.memberproperty_gender_notset_label
    },
    GENDER_FEMALE {
        override val stringKey: String
            get() = "memberproperty_gender_female_label"
        override val key: Int
            get() =  R.string.memberproperty_gender_female_label
    },
    GENDER_MALE {
        override val stringKey: String
            get() = "memberproperty_gender_male_label"
        override val key: Int
            get() =  R.string.memberproperty_gender_male_label
    },
    BIRTHDATE {
        override val stringKey: String
            get() = "memberproperty_birthdate_label"
        override val key: Int
            get() =  R.string.memberproperty_birthdate_label
    },
    EXTERNAL_MEMBER_NUMBER {
        override val stringKey: String
            get() = "memberproperty_externalmembernumber_label"
        override val key: Int
            get() =  R.string.memberproperty_externalmembernumber_label
    },
    EXTERNAL_EXPIRY_DATE_UTC {
        override val stringKey: String
            get() = "memberproperty_externalexpirydateutc_label"
        override val key: Int
            get() =  R.string.memberproperty_externalexpirydateutc_label
    },
    BARCODE {
        override val stringKey: String
            get() = "memberproperty_barcode_label"
        override val key: Int
            get() =  R.string.memberproperty_barcode_label
    };

    /**
     * Compared against incoming labels in getKey, ignoring case.
     */
    abstract val stringKey: String

    /**
     * Resource id passed to Context.getString once a label matches.
     */
    abstract val key: Int

    companion object {
        /**
         * Get the localized text for a label key
         *
         * @param context used to resolve the string resource; when null an empty string is returned for a known key
         * @param label the label key, returned unchanged when it matches no entry
         */
        fun getKey(context: Context?, label: String): String {
            // The first match returns from getKey itself, because forEach is inline; for example,
            // "MemberProperty_Email_Label" matches EMAIL.
            values().forEach {
                if (it.stringKey.equals(label, true)) {
                    return context?.getString(it.key) ?: ""
                }
            }
            return label
        }

        /**
         * Unlike getKey, these helpers skip the text lookup and need a non-null Context.
         */
        fun getGenderNotSet(context: Context): String {
            return context.getString(GENDER_NOTSET.key)
        }

        fun getGenderMale(context: Context): String {
            return context.getString(GENDER_MALE.key)
        }

        fun getGenderFemale(context: Context): String {
            return context.getString(GENDER_FEMALE.key)
        }

        /**
         * Mutates the labels of the caller's own list and returns that same list, so the nullable
         * result is never null in practice.
         */
        fun get(context: Context, options: RealmList<Option>): List<Option>? {
            // Labels with no match keep their text.
            options.forEach { it.label = getKey(context, it.label) }
            return options
        }
    }
}
