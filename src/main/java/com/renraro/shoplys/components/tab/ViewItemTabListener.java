/*
 * Declares no methods, so implementing it requires nothing.
 */
package com.renraro.shoplys.components.tab;

public interface ViewItemTabListener {
}
