package com.brivelor.cloud.acl;

import com.brivelor.cloud.image.ValidationUtils;

/**
 * LoginIdBuilder for {@link KiiUser}.
 * 
 * 
 */
public final class LoginIdBuilder {
    /**
     * Package-private constructor, so only code in this package can create a builder.
     */
    LoginIdBuilder() {
    }

    private String phone = null;
    private String email = null;
    private String userName = null;
    private String country = null;

    /**
     * Build {@link KiiUser}.
     * 
     * @return user built with this instance's config.
     */
    public KiiUser build() {
        // A user needs at least one identifier. Each setter validates its value before storing it,
        // so any non-null field here is already valid.
        if (userName == null && email == null && phone == null) {
            throw new IllegalStateException("At least one of userName, phone, or email must be specified.");
        }
        KiiUser user = new KiiUser();
        if (userName != null) {
            user.set("loginName", userName);
        }
        if (email != null) {
            user.set("emailAddress", email);
        }
        if (phone != null) {
            user.set("phoneNumber", phone);
        }
        if (country != null) {
            user.set("country", country);
        }
        return user;
    }

    /**
     * Set phone.
     * 
     * @param phone
     *            phone
     * @return LoginIdBuilder
     * @throws IllegalArgumentException
     *             phone not matches pattern for phone
     */
    public LoginIdBuilder setPhone(String phone) {
        // Validation runs before assignment, so a rejected value leaves the previously set phone
        // unchanged.
        if (!KiiUser.isValidPhone(phone)) {
            throw new IllegalArgumentException("Invalid Phone format:" + phone);
        }
        this.phone = phone;
        return this;
    }

    /**
     * Set Email.
     * 
     * @param email
     *            email
     * @return LoginIdBuilder
     * @throws IllegalArgumentException
     *             email not matches pattern for email
     */
    public LoginIdBuilder setEmail(String email) {
        if (!KiiUser.isValidEmail(email)) {
            throw new IllegalArgumentException("Invalid Email format:" + email);
        }
        this.email = email;
        return this;
    }

    /**
     * Set username.
     * 
     * @param userName
     *            username
     * @return LoginIdBuilder
     * @throws IllegalArgumentException
     *             userName not matches pattern for username
     */
    public LoginIdBuilder setUserName(String userName) {
        if (!KiiUser.isValidUserName(userName)) {
            throw new IllegalArgumentException("Invalid username format:" + userName);
        }
        this.userName = userName;
        return this;
    }

    /**
     * Set the country of a local phone number, for {@link KiiUser#logInWithLocalPhone}.
     * 
     * @param country
     *            country code, two uppercase letters
     * @return LoginIdBuilder
     * @throws IllegalArgumentException
     *             country is not a country code
     */
    public LoginIdBuilder setCountry(String country) {
        if (!ValidationUtils.isCountryCode(country)) {
            throw new IllegalArgumentException("Invalid country code:" + country);
        }
        this.country = country;
        return this;
    }
}
