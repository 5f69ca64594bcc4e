package com.brivelor.cloud.acl;

/**
 * An scope describes an application, group, or user to which KiiObjects can be
 * related.
 * 
 */
interface Scope {

}
