/*
 * Declares an empty singleton object with no properties or functions.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.httpwebtest

object HttpWebBinaryCsv {

}
