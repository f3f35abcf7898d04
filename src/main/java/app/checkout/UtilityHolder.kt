/*
 * A class with a private constructor and no members, so no code outside it can create an instance.
 */
package app.checkout

class UtilityHolder private constructor() {

}
