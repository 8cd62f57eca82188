<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- The operand is the USERS table; stats has a row (USERNAME, COUNT, MAX) of views for each user. -->
	<xsl:param name="stats"/>
	<xsl:template match="/resultset">
		<div class="users">
			<table>
				<tr><th>username</th><th>name</th><th>type</th><th>views</th><th>last view</th></tr>
				<xsl:for-each select="row">
					<xsl:variable name="views" select="$stats/resultset/row[USERNAME=current()/USERNAME]"/>
					<tr>
						<td><a href="/photonk/user/{USERNAME}"><xsl:value-of select="USERNAME"/></a></td>
						<td><xsl:value-of select="NAME"/></td>
						<td><xsl:value-of select="TYPE"/></td>
						<td><xsl:value-of select="$views/COUNT"/></td>
						<td><xsl:value-of select="$views/MAX"/></td>
					</tr>
				</xsl:for-each>
			</table>
			<a href="/photonk/user/">new user</a>
		</div>
	</xsl:template>
</xsl:stylesheet>
