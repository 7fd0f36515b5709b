/*
 * Declares two servlet checks returning true or false: authentication, which also takes a method
 * type, and authorization.
 */
package com.me.as.framework.server.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ASUnifiedAutheticationService {
	boolean authentication(HttpServletRequest httprequest, HttpServletResponse httpresponse, String methodType);
	boolean authorization(HttpServletRequest httprequest, HttpServletResponse httpresponse);
}
