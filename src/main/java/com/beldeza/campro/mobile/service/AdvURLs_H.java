/*
 * Declares no members; AdvURLs implements it only as a marker type.
 */
package com.beldeza.campro.mobile.service;

public interface AdvURLs_H 
{
}
