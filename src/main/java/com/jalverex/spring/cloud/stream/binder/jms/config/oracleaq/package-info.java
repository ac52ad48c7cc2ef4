@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms.config.oracleaq;

import org.jspecify.annotations.NullMarked;
