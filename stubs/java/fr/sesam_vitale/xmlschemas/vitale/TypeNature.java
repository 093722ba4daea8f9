/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "vitale" schema: nature of the
 * Vitale card, R = real card, T = test card. */
package fr.sesam_vitale.xmlschemas.vitale;

public enum TypeNature {
    R,
    T
}
