/*
 * Interface declaring no methods; implementing it adds no behavior.
 */
package com.brivelor.cloud.social;

public interface SocialIdentity {

}
