/*
 * Declares the app's entry class, inheriting all behavior from AppEntry unchanged.
 */
package air.com.cytevo.game;

import air.com.adobe.appentry.AppEntry;

public class AIRAppEntry extends AppEntry 
{
}
