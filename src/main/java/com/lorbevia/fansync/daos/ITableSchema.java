/*
 * Column name and ordinal contract implemented by FavTable.Columns.
 */
package com.lorbevia.fansync.daos;

public interface ITableSchema {

    String getColumnName();

    int getColumnIndex();
}
