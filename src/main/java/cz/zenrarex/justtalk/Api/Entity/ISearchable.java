/*
 * Gives users and voice tags a common name for searching. User returns its username here, not its
 * display name.
 */
package cz.zenrarex.justtalk.Api.Entity;

public interface ISearchable {
    String getName();
}
