/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.entities;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The data collector's answer when a request fails.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataRequestError {
    private long requestId;
    private String cause;
}
