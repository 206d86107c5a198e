package android.radioparadise.com.ui.act

/**
 * Marks the activity that hosts the login and register dialogs.
 */
interface LoginHolder
