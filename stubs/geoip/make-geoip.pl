#!/usr/bin/perl
# Stand-in for the three MaxMind GeoIP2 databases (City, ISP, Connection-Type), which can't be
# had: writes small ones with Debian's libmaxmind-db-writer-perl, for three documentation-range
# networks. Usage: perl make-geoip.pl OUTPUT_DIR
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my $dir = shift // '.';

my %types = (
    city => 'map', country => 'map', continent => 'map', location => 'map', names => 'map',
    subdivisions => ['array', 'map'], en => 'utf8_string', iso_code => 'utf8_string',
    code => 'utf8_string', geoname_id => 'uint32', latitude => 'double', longitude => 'double',
    time_zone => 'utf8_string', accuracy_radius => 'uint16', isp => 'utf8_string',
    organization => 'utf8_string', autonomous_system_number => 'uint32',
    autonomous_system_organization => 'utf8_string', connection_type => 'utf8_string',
);

# network, country ISO code and name, subdivision, city, latitude, longitude, ISP, organization,
# AS number, connection type
my @networks = (
    ['192.0.2.0/24', 'US', 'United States', 'NY', 'New York', 'New York', 40.7128, -74.0060,
        'Verizon Wireless', 'Verizon Wireless', 6167, 'Cellular'],
    ['198.51.100.0/24', 'US', 'United States', 'CA', 'California', 'Los Angeles', 34.0522, -118.2437,
        'Comcast Cable', 'Comcast Cable Communications', 7922, 'Cable/DSL'],
    ['203.0.113.0/24', 'DE', 'Germany', 'BE', 'Berlin', 'Berlin', 52.5200, 13.4050,
        'Example Hosting', 'Example Hosting GmbH', 64500, 'Corporate'],
);

sub tree {
    my ($type) = @_;
    return MaxMind::DB::Writer::Tree->new(
        ip_version => 4,
        record_size => 24,
        remove_reserved_networks => 0,
        database_type => $type,
        languages => ['en'],
        description => { en => "Stand-in $type database" },
        map_key_type_callback => sub { $types{ $_[0] } },
    );
}

my %trees = map { $_ => tree($_) } qw(GeoLite2-City GeoIP2-ISP GeoIP2-Connection-Type);
my $id = 1;
for my $n (@networks) {
    my ($net, $iso, $country, $sub_iso, $sub, $city, $lat, $lon, $isp, $org, $asn, $conn) = @$n;
    $trees{'GeoLite2-City'}->insert_network($net, {
        continent => { code => $iso eq 'US' ? 'NA' : 'EU', names => { en => $iso eq 'US' ? 'North America' : 'Europe' } },
        country => { iso_code => $iso, geoname_id => $id++, names => { en => $country } },
        subdivisions => [ { iso_code => $sub_iso, geoname_id => $id++, names => { en => $sub } } ],
        city => { geoname_id => $id++, names => { en => $city } },
        location => { latitude => $lat, longitude => $lon, accuracy_radius => 10 },
    });
    $trees{'GeoIP2-ISP'}->insert_network($net, {
        isp => $isp, organization => $org, autonomous_system_number => $asn,
        autonomous_system_organization => $org,
    });
    $trees{'GeoIP2-Connection-Type'}->insert_network($net, { connection_type => $conn });
}

for my $type (keys %trees) {
    open my $fh, '>:raw', "$dir/$type.mmdb" or die "Cannot write $dir/$type.mmdb: $!";
    $trees{$type}->write_tree($fh);
    close $fh;
}
